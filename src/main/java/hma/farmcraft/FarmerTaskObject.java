/*
 * Implemented by objects that react when an ObjFarmer task event reaches them.
 */
package hma.farmcraft;

public interface FarmerTaskObject {
    boolean onFarmerTask(AppRenderer renderer,ObjFarmer worker,FarmerTaskObject taskObject,int event,int taskType,String aniKey,double distanceSquared);
}

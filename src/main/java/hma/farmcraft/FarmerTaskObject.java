package hma.farmcraft;

/**
 * Implemented by objects that handle a farmer task at target coordinates.
 */
public interface FarmerTaskObject {
    boolean onFarmerTask(AppRenderer renderer,ObjFarmer worker,FarmerTaskObject elem,int nTargetX,int nTargetY,String sTask,double dValue);
}

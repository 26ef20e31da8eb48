/*
 * Shows every achievement from a fresh Achievements instance in a two-column grid. A row layout is
 * inflated for the first item of each pair, and that item goes into the left cell. The second item
 * goes into the right cell, and row is reset to null so the next item starts a new row. With an
 * odd count, the last right cell stays empty.
 */
package hma.farmcraft;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppAchievments extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layachievements);

        LinearLayout layBody=findViewById(R.id.layBody);

        Achievements achievements=new Achievements(this);
        LinearLayout row=null;

        for(Achievements.AchievementMem achievement:achievements.achievements) {
            LinearLayout cell;
            if (row==null) {
                row=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layachievementrow,null);
                layBody.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                cell=row.findViewById(R.id.layLeft);
            } else {
                cell=row.findViewById(R.id.layRight);
                row=null;
            }

            LinearLayout l=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layachievement,null);

            TextView txtName =l.findViewById(R.id.txtName);
            TextView txtDescription =l.findViewById(R.id.txtDescription);
            ImageView imgIcon=l.findViewById(R.id.imgIcon);
            ProgressWheel progPoints=l.findViewById(R.id.pw_spinner);
            txtName.setText(achievement.name);
            txtDescription.setText(achievement.description);
            // Icon tiers are bronze for up to 5 points, silver for 6–10 and gold for 11–15.
            if (achievement.points<=5)
                imgIcon.setImageResource(R.mipmap.reward_bronze);
            else if (achievement.points<=10)
                imgIcon.setImageResource(R.mipmap.reward_silver);
            else if (achievement.points<=15)
                imgIcon.setImageResource(R.mipmap.reward_gold);

            // The wheel runs from 0 to 360. A value of Integer.MAX_VALUE counts as complete.
            // Otherwise progress is proportional, for example value 3 of max 12 gives 3*360/12 =
            // 90. Multiplying first keeps precision in the integer division.
            progPoints.setProgress(achievement.value==Integer.MAX_VALUE?360:achievement.value*360/achievement.max);
            cell.addView(l,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        }
    }


}

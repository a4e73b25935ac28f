/*
 * Maps a feeling score from 0 to 5 onto the matching star drawable resource ID.
 */
package com.t268.app.feelingrecord.util;

import com.t268.app.feelingrecord.R;

public class ResUtil {

    /**
     * Returns the drawable for the given score by a direct switch, one case per score.
     */
    public static int getFeelingImgByValue(int value) {
        // Any value outside 0 to 5, such as 6 or -1, falls through the switch and returns this -1.
        int resId = -1;
        switch (value) {
            case 0:
                resId = R.drawable.star_0;
                break;
            case 1:
                resId = R.drawable.star_1;
                break;
            case 2:
                resId = R.drawable.star_2;
                break;
            case 3:
                resId = R.drawable.star_3;
                break;
            case 4:
                resId = R.drawable.star_4;
                break;
            case 5:
                resId = R.drawable.star_5;
                break;
        }
        return resId;
    }
}

/*
 * Checks that endDayCheck accepts an ad only when today lies between its start and end days, both
 * inclusive, and an image is present for it. updateParse reads a minimal ad JSON from json, and
 * setAdImageList supplies the bitmaps.
 */
package game.syronor.kemcoad;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class syronorAdManageTest {
    /**
     * LocalDate prints as yyyy-MM-dd; the JSON holds one ad entry, so a one-bitmap list covers it.
     */
    private static String json(LocalDate start, LocalDate end) {
        return "{\"adid\":\"a\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"ads\":[{\"image\":\"x\"}]}";
    }

    @Test
    public void periodRunsFromStartDayThroughEndDayAndNeedsEveryImage() {
        LocalDate today = LocalDate.now();
        syronorAdManage ads = new syronorAdManage(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get(), "en");
        ads.updateParse(json(today, today));
        assertFalse(ads.endDayCheck());    // no image for the ad
        ads.setAdImageList(Collections.singletonList(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(ads.endDayCheck());
        // A period that starts tomorrow fails, and so does one that ended yesterday below.
        ads.updateParse(json(today.plusDays(1), today.plusDays(9)));
        assertFalse(ads.endDayCheck());
        ads.updateParse(json(today.minusDays(9), today.minusDays(1)));
        assertFalse(ads.endDayCheck());
    }
}

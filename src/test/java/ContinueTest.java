/*
 * Checks that the first start writes the save record as the bytes 0 and 2, and that in the level
 * list a level above the highest reached ignores fire while a reached one starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ContinueTest {

    @Test
    public void firstStartCreatesTheRecordAndGreyLevelsRefuseFire() throws Exception {
        Phone.toMenu(false);
        assertArrayEquals(new byte[]{0, 2}, RecordStore.openRecordStore("MED2", false).getRecord(1));
        // as if the record held level 2 as the highest reached
        GameCanvas.highestLevel = 2;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Three downs select index 3, above the highest level 2, so fire leaves the list open.
        assertEquals(15, GameCanvas.gameState);
        Phone.press(Phone.UP);
        uMIDlet.game.keyPressed(Phone.FIRE);
        Phone.waitFor(16);
        assertEquals(2, GameCanvas.levelIndex);
    }
}

/*
 * Picks the menu item two steps right of the first, then checks that MicroEmulator reports a
 * message ending with the more-games link and that the game loop has ended.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    private static final StringBuffer messages = new StringBuffer();

    @Test
    public void handsTheLinkToThePhoneAndExits() {
        // The listener must be in place before the item is chosen, as the message comes during the
        // press.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        Phone.toMenu(false);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertTrue(messages.toString(), messages.toString().endsWith(GameCanvas.moreGamesUrl));
        assertFalse(Phone.gameLoopRunning());
    }
}

/*
 * Starts the game: the first startApp gets the Display, creates one GameCanvas, shows it and runs
 * it on its own thread, and later calls reuse both.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class uMIDlet extends MIDlet {

   public static uMIDlet instance = null;
   public static GameCanvas game = null;
   public static Display display = null;
   
   public uMIDlet() {
      super();
      uMIDlet.instance = this;
   }
   
   public final void startApp() {
      
      if( uMIDlet.display == null )
         uMIDlet.display = Display.getDisplay( this );

      if( uMIDlet.game == null ) {
         uMIDlet.game = new GameCanvas();
         uMIDlet.display.setCurrent( uMIDlet.game );
         new Thread( uMIDlet.game ).start();
      }
   }

   public final void pauseApp() {}
   
   public final void destroyApp( boolean unconditional ) {}

   public final void openLink() {
      try {
         // Exceptions from platformRequest are ignored.
         platformRequest( GameCanvas.moreGamesUrl );
      }
      catch( Exception exception ) {
      }
   }
}

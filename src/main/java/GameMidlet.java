import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    public void startApp()
    {
        // The system calls startApp again after pauseApp, so only the first call builds a
        // GameScreen and starts its thread; later calls just show the existing canvas again.
        if(startCount == 0)
        {
            (new GameScreen(this, 0)).startThread();
            startCount++;
        } else
        {
            resumeGame();
        }
    }

    public void pauseApp()
    {
        if(gameCanvas != null)
            gameCanvas.hideNotify();
        notifyPaused();
        GameScreen.hidden = true;
    }

    public void destroyApp(boolean isUnconditional)
    {
        if(gameCanvas != null)
            GameScreen.stopGame();
        gameCanvas = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public void initGame()
    {
        display = Display.getDisplay(this);
        try
        {
            gameCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
          }
    }

    public void resumeGame()
    {
        // display stays null until initGame runs, so resuming before that only clears the hidden
        // flag.
        if(display != null)
            display.setCurrent(gameCanvas);
        GameScreen.hidden = false;
    }

    public void restartGame() 
    {
    	initGame();
    }

    public void resume() 
    {
    	resumeGame();
    }
    
    private static GameScreen gameCanvas;
    public static Display display;
    public static int startCount = 0;
}

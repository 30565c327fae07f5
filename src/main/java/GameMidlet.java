import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    public void startApp()
    {
        if(startCount == 0)
        {
            (new GameCanvas(this, 0)).startThread();
            startCount++;
        } else
        {
            resumeGame();
        }
    }

    public void pauseApp()
    {
        gameCanvas.hideNotify();
        notifyPaused();
        GameCanvas.hidden = true;
    }

    public void destroyApp(boolean isUnconditional)
    {
        if(gameCanvas != null)
            GameCanvas.shutdown();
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
            gameCanvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
          }
    }

    public void resumeGame()
    {
        display.setCurrent(gameCanvas);
        GameCanvas.hidden = false;
    }

    public void restartGame() 
    {
    	initGame();
    }

    public void resume() 
    {
    	resumeGame();
    }
    
    private static GameCanvas gameCanvas;
    public static Display display;
    public static int startCount = 0;
}

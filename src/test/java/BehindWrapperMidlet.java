// Starts the game as the licence wrapper's initApp() does once its payload has passed: the start
// stage is set past the splash, then initGame() and resumeGame(). For tests and tries only; the
// game's own start (GameMidlet) keeps the wrapper in force.
public class BehindWrapperMidlet extends GameMidlet
{
    public void startApp()
    {
        if (startCount == 0)
        {
            Phone.setField("hideNotifyCount", Integer.valueOf(2));
            initGame();
            startCount++;
        }
        resumeGame();
    }
}

// A menu item on a screen: a button (type 0) or a slider (type 2)
public class Control
{
    public int type;
    public int id;
    public int index;
    public int flags;
    public int anchor;
    public int origX;
    public int origY;
    public int x;
    public int y;
    public int width;
    public int height;
    public String label;
    public int state;
    public int stateTime;
    public int[] stateTimes;
    public int[] sliderData;
    public boolean flipX;
    public boolean flipY;
    public boolean visible;
    public boolean navigable;
    public boolean active;
    public boolean pinned;
    public boolean pressed;
    public int randomSeed;
    public int offset;
    public boolean needsRefresh;
}

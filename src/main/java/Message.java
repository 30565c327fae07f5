// A platform in the game world, with the item it carries
public class Message
{
    public int x;
    public int y;
    public int flags;
    public int speedX;
    public int itemOffset;
    public int time;
}

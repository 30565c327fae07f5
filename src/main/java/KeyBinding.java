// Binds a key (or a key group, count << 16 | offset) to an action on a menu item
public class KeyBinding
{
    public int keys;
    public int controlId;
    public int action;
}

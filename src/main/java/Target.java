// A monster or black hole in the game world
public class Target
{
    public int x;
    public int y;
    public int type;
    public int speed;
    public int angleX;
    public int angleY;
    public int prevX;
    public int prevY;
    public int age;
}

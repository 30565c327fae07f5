// A shot fired by the player
public class Projectile
{
    public int x;
    public int y;
    public int speedX;
    public int speedY;
}

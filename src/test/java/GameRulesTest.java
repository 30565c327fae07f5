import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the game, tried on a paused round so that the game thread leaves the world alone
public class GameRulesTest
{
    static final int X = 160 << 11;
    static final int Y = 100 << 11;

    @BeforeClass
    public static void pausedRound()
    {
        Phone.startToMenu(false);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.keyUntil(Phone.RIGHT_SOFT, "playing", Boolean.FALSE);
    }

    // One platform (or item) at X, Y and the player at X, height above Y, moving at speed
    static boolean land(int flags, int height, int speed)
    {
        Phone.call("clearSpawnQueue", new Object[0]);
        Phone.call("clearEvents", new Object[0]);
        Phone.setField("scrollY", Integer.valueOf(0));
        Phone.call("queueSpawn", new Object[] {Integer.valueOf(X), Integer.valueOf(Y), Integer.valueOf(flags), Integer.valueOf(0), Integer.valueOf(0)});
        Phone.setField("playerState", Integer.valueOf(0));
        Phone.setField("shooterX", Integer.valueOf(X));
        Phone.setField("shooterY", Integer.valueOf(Y + height));
        Phone.setField("velY", Integer.valueOf(speed));
        Phone.setField("projectileCount", Integer.valueOf(0));
        return ((Boolean) Phone.call("checkCollisions", new Object[0])).booleanValue();
    }

    static int platformFlags()
    {
        return ((Message[]) Phone.get("platforms"))[0].flags;
    }

    @Test
    public void thePlayerLandsOnlyWhileFallingAndEachPlatformKindActsOnTheLanding()
    {
        assertFalse(land(1, -10000, 1000));
        assertTrue(land(1, -10000, -1000));
        assertEquals(Phone.getInt("bounceVelocity"), Phone.getInt("velY"));
        assertFalse("too far below the top", land(1, -100000, -1000));
        assertTrue(land(2, -10000, -1000));
        assertEquals("a one-shot platform is gone", 0x40000000, platformFlags());
        assertFalse("a breakable platform gives way", land(0x200000, -10000, -1000));
        assertEquals(0x400000, platformFlags());
    }

    @Test
    public void itemsOnPlatformsArePickedUp()
    {
        assertTrue(land(1 | 8, 10000, -1000));
        assertEquals("a spring throws the player", Phone.getInt("launchSpeed"), Phone.getInt("velY"));
        assertEquals("and is used", 1 | 0x40, platformFlags());
        assertTrue(land(1 | 0x10, 10000, 1000));
        assertEquals("the jetpack starts", 1, Phone.getInt("playerState") & 0x77);
        land(1 | 0x20, 10000, 1000);
        assertEquals("the propeller starts", 0x10, Phone.getInt("playerState") & 0x77);
        land(1 | 0x80, 10000, 1000);
        assertEquals("the shield starts", 0x1000, Phone.getInt("playerState") & 0x3000);
    }

    static int shoot(int kind)
    {
        land(1, 0, 1000);
        Phone.call("addEvent", new Object[] {Integer.valueOf(X), Integer.valueOf(Y + (200 << 11)), Integer.valueOf(kind)});
        Projectile[] shots = (Projectile[]) Phone.get("projectiles");
        shots[0].x = X;
        shots[0].y = Y + (200 << 11);
        Phone.setField("projectileCount", Integer.valueOf(1));
        Phone.call("checkCollisions", new Object[0]);
        assertEquals("the shot is used up", 0, Phone.getInt("projectileCount"));
        return ((Target[]) Phone.get("targets"))[0].type;
    }

    @Test
    public void aShotKillsAMonsterAndKind11TakesTwo()
    {
        assertEquals(20, shoot(7));
        assertEquals(22, shoot(11));
        assertEquals(20, shoot(21));
    }

    @Test
    public void thePlayerWrapsAroundTheScreenEdges()
    {
        land(1, 300 << 11, 0);
        Phone.setField("shooterX", Integer.valueOf(1000));
        Phone.setField("velX", Integer.valueOf(-Phone.getInt("maxVelocity")));
        // The paused frame loop still rewrites delta, so a full step is banked in bankedTime instead
        Phone.setField("bankedTime", Integer.valueOf(34));
        Phone.call("updateGame", new Object[0]);
        assertEquals(Phone.getInt("fieldWidth"), Phone.getInt("shooterX"));
    }
}

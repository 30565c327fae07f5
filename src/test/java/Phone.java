import java.lang.reflect.Field;

// Runs the game in MicroEmulator's headless mode, in this class loader, and drives it by keys
public class Phone
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static void start(String midlet)
    {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", midlet});
    }

    // Starts the MIDlet again in the same emulator, on the same record stores
    public static void restart(boolean sound)
    {
        try
        {
            Field common = org.microemu.app.Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            GameMidlet.startCount = 0;
            ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
        toMenu(sound);
    }

    // The URLs the game hands to the phone (MIDlet.platformRequest), recorded instead of opened
    public static final java.util.List urls = new java.util.ArrayList();

    public static void recordUrls()
    {
        try
        {
            Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object common = instance.get(null);
            Field context = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            final Object phone = context.get(common);
            context.set(common, java.lang.reflect.Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {org.microemu.EmulatorContext.class}, new java.lang.reflect.InvocationHandler()
                    {
                        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
                        {
                            if (method.getName().equals("platformRequest"))
                            {
                                urls.add(args[0]);
                                return Boolean.FALSE;
                            }
                            return method.invoke(phone, args);
                        }
                    }));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    // Starts the game behind the wrapper, answers the sound question and waits for the main menu
    public static void startToMenu(boolean sound)
    {
        start("BehindWrapperMidlet");
        toMenu(sound);
    }

    static void toMenu(boolean sound)
    {
        waitFor("soundQuestionOpen", Boolean.TRUE);
        // a key pressed before the frame loop runs is cleared at its start: answer until taken
        keyUntil(sound ? LEFT_SOFT : RIGHT_SOFT, "soundQuestionOpen", Boolean.FALSE);
        key(FIRE);
        waitFor("dialogOpen", Boolean.FALSE);
        waitFor("controlCount", Integer.valueOf(8));
    }

    // The frame loop clears the keys at its start and after playing is set for a round: press until taken
    public static void keyUntil(int code, String name, Object value)
    {
        for (int n = 0; n < 20 && !value.equals(get(name)); n++)
        {
            key(code);
            pause(300);
        }
        waitFor(name, value);
    }

    public static void key(int code)
    {
        GameScreen screen = (GameScreen) get("instance");
        screen.keyPressed(code);
        pause(60);
        screen.keyReleased(code);
        pause(60);
    }

    public static void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static Object get(String name)
    {
        try
        {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static int getInt(String name)
    {
        return ((Integer) get(name)).intValue();
    }

    // Calls a method of GameScreen by name
    public static Object call(String name, Object[] args)
    {
        try
        {
            java.lang.reflect.Method[] methods = GameScreen.class.getDeclaredMethods();
            for (int n = 0; n < methods.length; n++)
            {
                if (methods[n].getName().equals(name) && methods[n].getParameterTypes().length == args.length)
                {
                    methods[n].setAccessible(true);
                    return methods[n].invoke(null, args);
                }
            }
            throw new IllegalArgumentException(name);
        }
        catch (java.lang.reflect.InvocationTargetException ex)
        {
            throw new RuntimeException(ex.getCause());
        }
        catch (IllegalAccessException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    // Waits for the name prompt of a finished round and answers it
    public static void enterName(String name)
    {
        long end = System.currentTimeMillis() + 10000;
        // the game thread shows the box before it waits for OK: answer once it waits
        while (!(GameMidlet.display.getCurrent() instanceof javax.microedition.lcdui.TextBox
                && ((Thread) get("gameThread")).getState() == Thread.State.WAITING) && System.currentTimeMillis() < end)
        {
            pause(20);
        }
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) GameMidlet.display.getCurrent();
        box.setString(name);
        ((GameScreen) get("instance")).commandAction((javax.microedition.lcdui.Command) get("okCommand"), box);
        waitFor("okCommand", null);
        // the game thread then builds the round's result items
        pause(300);
    }

    // Makes every platform of the ring vanish, and those the spawn queue hands on later, until the player has fallen
    public static void removePlatforms()
    {
        waitFor("gameOver", Boolean.FALSE);
        long end = System.currentTimeMillis() + 10000;
        while (Boolean.FALSE.equals(get("gameOver")) && System.currentTimeMillis() < end)
        {
            Message[] platforms = (Message[]) get("platforms");
            for (int n = 0; n < platforms.length; n++)
            {
                platforms[n].flags = 0x40000000;
            }
            pause(20);
        }
    }

    public static void setField(String name, Object value)
    {
        try
        {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void waitFor(String name, Object value)
    {
        long end = System.currentTimeMillis() + 10000;
        while (value == null ? get(name) != null : !value.equals(get(name)))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError(name + " is " + get(name) + ", not " + value);
            }
            pause(20);
        }
    }

    // The screen on top of the menu stack
    public static int screen()
    {
        return ((int[]) get("screenStack"))[((Integer) get("screenDepth")).intValue()];
    }

    // Ids of the items on the screen, in the order they were built
    public static int[] itemIds()
    {
        Control[] controls = (Control[]) get("controls");
        int[] ids = new int[((Integer) get("controlCount")).intValue()];
        for (int n = 0; n < ids.length; n++)
        {
            ids[n] = controls[n].id;
        }
        return ids;
    }

    // Moves the selection down to the item id
    public static void select(int id)
    {
        for (int n = 0; n < 10 && selectedId() != id; n++)
        {
            key(DOWN);
        }
    }

    public static int selectedId()
    {
        int focused = ((Integer) get("focusedControl")).intValue();
        return focused == -1 ? -1 : ((Control[]) get("controls"))[focused].id;
    }
}

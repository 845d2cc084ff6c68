/*
 * Unlike a Bukkit server, this one disables plug-ins on stop without cancelling their tasks or
 * dropping their listeners, calls event handlers without regard to priority, and fires no event
 * when a player quits.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server that loads Bukkit plug-ins. It has no world, runs no Minecraft
 * command and has no permissions system: it loads and enables plug-ins, keeps the online players,
 * runs the scheduler's ticks, hands join events to listeners, and prints (and keeps) what a server
 * console would show. Its main method is the host example:
 * {@code java -jar stub-server.jar PLUGIN.jar...}, then console lines
 * {@code join NAME [op]}, {@code quit NAME} and {@code stop}.
 */
public class StubServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {

    /** Every command line dispatched, in order. */
    public final List<String> dispatchedCommands = new ArrayList<>();

    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, StubPlayer> onlinePlayers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextTaskId = 1;

    /**
     * @param folder the server's folder, which holds plugins/NAME/ for each plug-in
     */
    public StubServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StubServer server = new StubServer(new File("."));
        Bukkit.setServer(server);
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, StubServer.class.getClassLoader()));
        }
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    console.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console closed: " + e.getMessage());
            }
            console.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // The main thread: console lines and ticks, a tick each 50 ms.
        while (true) {
            for (String line = console.poll(); line != null; line = console.poll()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("stop")) {
                    server.stop();
                    return;
                } else if (words[0].equals("join") && words.length > 1) {
                    server.join(words[1], words.length > 2 && words[2].equals("op"));
                } else if (words[0].equals("quit") && words.length > 1) {
                    server.quit(words[1]);
                } else if (!words[0].isEmpty()) {
                    System.out.println("Commands: join NAME [op], quit NAME, stop");
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /**
     * Reads plugin.yml from the loader, loads its main class, gives it plugins/NAME/ and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
        System.out.println("Enabling " + name);
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Disables each plug-in, as a server does when it stops.
     */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            // Bukkit's disablePlugin also cancels the plug-in's tasks and unregisters its
            // listeners; here both stay, so a timer keeps being scheduled and an old listener
            // still gets later join events.
            plugin.setEnabled(false);
        }
        plugins.clear();
    }

    public StubPlayer join(String name, boolean op) throws ReflectiveOperationException {
        StubPlayer player = new StubPlayer(name, op);
        onlinePlayers.put(name.toLowerCase(Locale.ROOT), player);
        System.out.println(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StubPlayer player = onlinePlayers.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            player.online = false;
            // No PlayerQuitEvent is fired, unlike Bukkit.
            System.out.println(name + " left the game");
        }
    }

    /**
     * Hands the event to each registered {@link EventHandler} method that takes its type.
     */
    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    // Handlers run in listener and method order, and the priority set on
                    // EventHandler is ignored, unlike Bukkit.
                    method.invoke(listener, event);
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored, so listeners are not tied to a plug-in; Bukkit also
        // refuses registration from a plug-in that is not enabled.
        listeners.add(listener);
    }

    /**
     * Runs no Minecraft command: prints the command line and keeps it.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        System.out.println("Dispatched command: " + commandLine);
        dispatchedCommands.add(commandLine);
        return true;
    }

    public int broadcastMessage(String message) {
        System.out.println("[Broadcast] " + message);
        // Every online player gets the text here, while Bukkit sends a broadcast only to holders
        // of the bukkit.broadcast.user permission and to the console.
        for (StubPlayer player : onlinePlayers.values()) {
            player.sendMessage(message);
        }
        return onlinePlayers.size();
    }

    public Collection<StubPlayer> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    /**
     * The online player of that name, case-insensitive, or null.
     */
    public Player getPlayerExact(String name) {
        return onlinePlayers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Advances one tick: the due main-thread tasks run here, the due asynchronous ones start in
     * the pool.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextRun = currentTick + task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                asyncPool.execute(task.runnable);
            } else {
                task.runnable.run();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.id == taskId);
        }
    }

    private BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        synchronized (tasks) {
            Task task = new Task(nextTaskId++, runnable, async, currentTick + Math.max(1L, delay), period);
            tasks.add(task);
            return task;
        }
    }

    private static final class Task implements BukkitTask {

        private final int id;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextRun;

        private Task(int id, Runnable runnable, boolean async, long nextRun, long period) {
            this.id = id;
            this.runnable = runnable;
            this.async = async;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    /**
     * A player who joined through the console; an op has every permission.
     */
    public static final class StubPlayer implements Player {

        /** Every message sent to this player, in order. */
        public final List<String> messages = new ArrayList<>();

        private final String name;
        private final boolean op;
        private volatile boolean online = true;

        private StubPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
            messages.add(message);
        }

        @Override
        public boolean isOnline() {
            return online;
        }
    }
}

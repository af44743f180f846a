package ej.bon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of the immutables jobs, on the stand-in of stubs/ with the blocks set in pom.xml:
 * first:0, second:0, small:200.
 */
class ImmutablesTest {

    /** The folder of the block files. */
    static final File FOLDER = new File(System.getProperty("ej.bon.folder"));

    /** Block files stay between runs: each test starts from erased blocks. */
    @BeforeEach
    void eraseBlocks() {
        // Erases every block, including any kept from an earlier run.
        ImmutablesBlock.eraseAll(ImmutablesBlock.Blocks);
    }

    /** Returns a table with the given key and value. */
    static Hashtable table(String key, Object value) {
        Hashtable table = new Hashtable();
        table.put(key, value);
        return table;
    }

    @Test
    void storedValuesAreReadBackNewestFirst() throws InterruptedException {
        ImmutablesBlock first = ImmutablesBlock.getBlock(1);
        Object anonymous = "anonymous";
        Hashtable table = table("name", "bon");
        table.put("count", Integer.valueOf(3));
        // The elements of the array under ANONYMOUS_KEY become immutables with no key of their
        // own.
        table.put(ImmutablesBlock.ANONYMOUS_KEY, new Object[] { anonymous });
        first.store(table);

        assertEquals("bon", Immutables.get("name"));
        assertEquals(Integer.valueOf(3), Immutables.get("count"));
        assertTrue(Immutables.isImmutable(Immutables.get("name")));
        assertTrue(Immutables.isImmutable(anonymous));
        List ids = Arrays.asList(Immutables.allIDs());
        assertTrue(ids.containsAll(Arrays.asList("name", "count")));
        // Anonymous elements get no generated id in allIDs.
        assertFalse(ids.contains(ImmutablesBlock.ANONYMOUS_KEY + 0));
        // The file holds a 16-byte header followed by the memory the block allocated.
        assertEquals(16 + first.allocatedMemory, new File(FOLDER, "first.blk").length());

        first.store(table("name", "again"));
        assertEquals("again", Immutables.get("name"));
        // A later store wins over a block of higher index; dates are in milliseconds.
        ImmutablesBlock.getBlock(2).store(table("count", Integer.valueOf(4)));
        // Sleeping 2 ms makes the next date strictly later, since dates are whole milliseconds.
        Thread.sleep(2);
        first.store(table("count", Integer.valueOf(5)));
        assertEquals(Integer.valueOf(5), Immutables.get("count"));
    }

    @Test
    void missingKeyThrowsAndAtPutIsFound() {
        assertThrows(NoSuchElementException.class, () -> Immutables.get("stored nowhere"));
        // atPut fills the initial public file, which get searches as well as the blocks.
        Immutables.atPut("initial", "value");
        assertEquals("value", Immutables.get("initial"));
    }

    @Test
    void storePastTheLimitFails() {
        ImmutablesBlock small = ImmutablesBlock.getBlock(3);
        Hashtable table = table("k", "v");
        long needed = small.maxSize(table);
        small.store(table);
        assertEquals(needed, new File(FOLDER, "small.blk").length());
        // maxSize counts the 16-byte header, which the limit of 200 does not. If needed were 60,
        // freeMemory would drop to 156.
        assertEquals(200 - (needed - 16), small.freeMemory());

        Hashtable big = table("big", new byte[200]);
        assertTrue(small.maxSize(big) - 16 > small.freeMemory());
        assertThrows(ImmutablesError.class, () -> small.store(big));
        // A refused store takes no memory.
        assertEquals(200 - (needed - 16), small.freeMemory());
        // The value under ANONYMOUS_KEY must be an array.
        assertThrows(ImmutablesError.class, () -> small.store(table(ImmutablesBlock.ANONYMOUS_KEY, "not an array")));

        // Each entry fits alone, both do not: a failed store leaves none of them in the block.
        Hashtable two = table("x", new byte[40]);
        assertTrue(small.maxSize(two) - 16 <= small.freeMemory());
        two.put("y", new byte[40]);
        assertThrows(ImmutablesError.class, () -> small.store(two));
        assertThrows(NoSuchElementException.class, () -> Immutables.get("x"));
        assertThrows(NoSuchElementException.class, () -> Immutables.get("y"));
    }

    @Test
    void blocksAreFoundByIdOnly() {
        assertEquals("first", ImmutablesBlock.getBlock(1).name());
        // Ids run from 1 to Blocks.length, so both 0 and Blocks.length + 1 are refused.
        assertThrows(ImmutablesError.class, () -> ImmutablesBlock.getBlock(0));
        assertThrows(ImmutablesError.class, () -> ImmutablesBlock.getBlock(ImmutablesBlock.Blocks.length + 1));
    }

    @Test
    void eraseRemovesKeysAndFiles() {
        ImmutablesBlock first = ImmutablesBlock.getBlock(1);
        first.store(table("one", "1"));
        ImmutablesBlock.getBlock(2).store(table("two", "2"));

        first.erase();
        assertThrows(NoSuchElementException.class, () -> Immutables.get("one"));
        assertFalse(new File(FOLDER, "first.blk").exists());
        assertEquals("2", Immutables.get("two"));

        ImmutablesBlock.eraseAll(ImmutablesBlock.Blocks);
        assertThrows(NoSuchElementException.class, () -> Immutables.get("two"));
        assertFalse(new File(FOLDER, "second.blk").exists());

        first.store(table("one", "again"));
        assertEquals("again", Immutables.get("one"));
    }

    @Test
    void storedBlocksAreReadBackAtTheNextStart() throws Exception {
        String one = "1";
        ImmutablesBlock.getBlock(1).store(table("a", one));
        // The value is already an immutable of block 1: block 2 names it by block id and uid.
        ImmutablesBlock.getBlock(2).store(table("b", one));

        // The first run prints a and b from both files, then stores c=3 in block 1. The second run
        // reads c back from that file.
        assertEquals("a=1 b=1", startAgain("a", "b", "c=3"));
        assertEquals("a=1 b=1 c=3", startAgain("a", "b", "c"));
    }

    @Test
    void slotsFreedByTheCollectorKeepTheirPlaceInTheFile() throws Exception {
        ImmutablesBlock first = ImmutablesBlock.getBlock(1);
        // new String gives an object that nothing else holds, so it can be collected. A literal
        // would stay reachable through the string pool.
        first.store(table("a", new String("old")));
        String value = new String("new");
        first.store(table("a", value));
        // The old value and its wrapper are referenced no more; the next wrapper takes one of
        // their two slots and leaves the other empty.
        System.gc();
        first.store(table("b", value));

        // Reading back works only if each object still sits at the slot of its uid, gaps included.
        assertEquals("a=new b=new", startAgain("a", "b"));
    }

    /**
     * Runs main in a second JVM with the same java, classpath, stand-in and settings.
     * 
     * @return the line that it printed
     */
    private static String startAgain(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Passes on the agent and the ej.bon settings, so the second JVM uses the same blocks
            // and folder.
            if (argument.startsWith("-agentpath:") || argument.startsWith("-Dej.bon.")) {
                command.add(argument);
            }
        }
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ImmutablesTest.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged, so a failing run's first trace line becomes the assertion
        // message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals(0, process.waitFor(), line);
        return line;
    }

    /**
     * Run by startAgain: prints the value of each key given, then stores each key=value given in
     * the first block.
     */
    public static void main(String[] args) {
        StringBuffer values = new StringBuffer();
        Hashtable table = new Hashtable();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals < 0) {
                // A key that is stored nowhere throws NoSuchElementException here, so the run
                // exits nonzero and startAgain fails.
                values.append(values.length() == 0 ? "" : " ").append(arg).append('=').append(Immutables.get(arg));
            } else {
                table.put(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
        System.out.println(values);
        ImmutablesBlock.getBlock(1).store(table);
    }

    @Test
    void storesAndErasesWaitForEachOther() throws Exception {
        ImmutablesBlock first = ImmutablesBlock.getBlock(1);
        ImmutablesBlock second = ImmutablesBlock.getBlock(2);
        second.store(table("old", "0"));
        Thread running1 = new Thread(() -> first.store(table("running1", "1")));
        Thread running2 = new Thread(() -> first.store(table("running2", "2")));
        Thread erase = new Thread(() -> second.erase());
        Thread queued = new Thread(() -> second.store(table("queued", "3")));
        // Holding first's monitor keeps both stores BLOCKED inside their store of first.
        synchronized (first) {
            // Both stores are counted as running and wait for the block.
            running1.start();
            running2.start();
            waitFor(running1, Thread.State.BLOCKED);
            waitFor(running2, Thread.State.BLOCKED);
            // The erase waits for them, and the next store waits for the erase.
            erase.start();
            waitFor(erase, Thread.State.WAITING);
            queued.start();
            waitFor(queued, Thread.State.WAITING);
            // Interrupted, the erase waits again, now behind the queued store.
            erase.interrupt();
            while (erase.isInterrupted() || erase.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
        }
        // The timeout turns an erase that is never woken into a failed assertion rather than a
        // hung test.
        erase.join(5000);
        boolean erased = !erase.isAlive();
        synchronized (ImmutablesBlock.EraseMonitor) { // frees a stuck erase for the next tests
            ImmutablesBlock.EraseMonitor.notifyAll();
        }
        queued.join();
        running1.join();
        running2.join();

        assertTrue(erased, "the erase was never woken");
        assertEquals("3", Immutables.get("queued"));
        // The erase of the second block ran before the queued store, so only "queued" remains
        // there.
        assertThrows(NoSuchElementException.class, () -> Immutables.get("old"));
        // Both running stores completed, and the file matches what the block allocated.
        assertEquals(16 + first.allocatedMemory, new File(FOLDER, "first.blk").length());
    }

    /** Waits until thread is in the given state. */
    private static void waitFor(Thread thread, Thread.State state) throws InterruptedException {
        // There is no timeout, so a thread that never reaches the state hangs the test.
        while (thread.getState() != state) {
            Thread.sleep(1);
        }
    }

    @Test
    void putAndPutAllRunOutOfMemory() {
        assertThrows(OutOfMemoryError.class, () -> Immutables.put("key", "value"));
        // Even an empty table throws.
        assertThrows(OutOfMemoryError.class, () -> Immutables.putAll(new Hashtable()));
    }
}

package ej.bon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
        table.put(ImmutablesBlock.ANONYMOUS_KEY, new Object[] { anonymous });
        first.store(table);

        assertEquals("bon", Immutables.get("name"));
        assertEquals(Integer.valueOf(3), Immutables.get("count"));
        assertTrue(Immutables.isImmutable(Immutables.get("name")));
        assertTrue(Immutables.isImmutable(anonymous));
        List ids = Arrays.asList(Immutables.allIDs());
        assertTrue(ids.containsAll(Arrays.asList("name", "count")));
        assertFalse(ids.contains(ImmutablesBlock.ANONYMOUS_KEY + 0));
        assertEquals(16 + first.allocatedMemory, new File(FOLDER, "first.blk").length());

        first.store(table("name", "again"));
        assertEquals("again", Immutables.get("name"));
        // A later store wins over a block of higher index; dates are in milliseconds.
        ImmutablesBlock.getBlock(2).store(table("count", Integer.valueOf(4)));
        Thread.sleep(2);
        first.store(table("count", Integer.valueOf(5)));
        assertEquals(Integer.valueOf(5), Immutables.get("count"));
    }

    @Test
    void missingKeyThrowsAndAtPutIsFound() {
        assertThrows(NoSuchElementException.class, () -> Immutables.get("stored nowhere"));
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
        assertEquals(200 - (needed - 16), small.freeMemory());

        Hashtable big = table("big", new byte[200]);
        assertTrue(small.maxSize(big) - 16 > small.freeMemory());
        assertThrows(ImmutablesError.class, () -> small.store(big));
        assertEquals(200 - (needed - 16), small.freeMemory());
        assertThrows(ImmutablesError.class, () -> small.store(table(ImmutablesBlock.ANONYMOUS_KEY, "not an array")));
    }

    @Test
    void blocksAreFoundByIdOnly() {
        assertEquals("first", ImmutablesBlock.getBlock(1).name());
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
    void putAndPutAllRunOutOfMemory() {
        assertThrows(OutOfMemoryError.class, () -> Immutables.put("key", "value"));
        assertThrows(OutOfMemoryError.class, () -> Immutables.putAll(new Hashtable()));
    }
}

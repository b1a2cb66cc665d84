package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses its own database, "tr", so rebuilding in 'R' mode leaves the shared "part" database as
 * built.
 */
public class TurnRestrictionTest {
    @TempDir
    Path dir;

    @Test
    void sharpTurnAndUTurnAreRestricted() throws Exception {
        Connection c = ElocationPartitionTest.network("tr");
        String log = dir.resolve("tr.log").toString();
        // at node 2, coming in on edge 1 (divider '2': turn angles apply): U-turn onto 2 (180 degrees),
        // sharp right onto 3 (-148), straight on onto 4 (0); edge 5 comes in with no divider and no restricted out edge
        c.createStatement().execute("CALL TurnRestriction.buildTurnRestrictions('" + log + "', 'N')");
        assertEquals("[2, 3]", ElocationPartitionTest.one(c, "SELECT CAST(turn_restrictions AS VARCHAR) FROM edge_part WHERE edge_id = 1"));
        assertNull(ElocationPartitionTest.one(c, "SELECT turn_restrictions FROM edge_part WHERE edge_id = 5"));
        // restriction-only mode restricts left turns (angle >= 45) and U-turns only
        c.createStatement().execute("CALL TurnRestriction.buildTurnRestrictions('" + log + "', 'R')");
        // Each run rewrites turn_restrictions. The sharp right at -148 is below 45, so 'R' keeps
        // only the U-turn onto 2.
        assertEquals("[2]", ElocationPartitionTest.one(c, "SELECT CAST(turn_restrictions AS VARCHAR) FROM edge_part WHERE edge_id = 1"));
    }
}

/*
 * Finds out, once at class load, which mods that patch the same code are present by asking FML's
 * loading mod list for each mod id. Krypton and Immersive Portals each count as present when any
 * one of several ids is found. After the flags, the static block builds one explanation per
 * detected mod, in a fixed order. Features reads the flags to switch its own features off, and the
 * command prints the notes through notes().
 */
package com.ralranix.ratnetworking.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Detects other mods that touch the same code as RatNetworking.
 */
public final class ModCompat {
    /** Packet Fixer. */
    public static final boolean PACKET_FIXER = present("packetfixer");
    /** Krypton and its forks. */
    public static final boolean KRYPTON = present("krypton") || present("kreno")
            || present("kryptonfnp") || present("krypton_fnp") || present("pluto");
    /** VMP. */
    public static final boolean VMP = present("vmp");
    /** RaKnetify. */
    public static final boolean RAKNETIFY = present("raknetify");
    /** Immersive Portals — sends entities across portals differently. */
    public static final boolean IMMERSIVE_PORTALS = present("immersive_portals") || present("imm_ptl_core");
    /** Connectivity — patches the same code, with its own settings. */
    public static final boolean CONNECTIVITY = present("connectivity");

    /**
     * Filled only by the static block below, so its order is the order of the if statements there:
     * Packet Fixer, Krypton, VMP, Connectivity, Immersive Portals.
     */
    private static final List<String> NOTES = new ArrayList<>();

    static {
        // The field initializers above run before this block because they come first in the
        // source, so every flag already holds its final value here.
        if (PACKET_FIXER) {
            NOTES.add("Packet Fixer is installed: RatNetworking's packet limits, timeouts, "
                    + "frame decoder/prepender and compression handlers are disabled so the two "
                    + "do not fight. RatNetworking covers everything Packet Fixer does (with its "
                    + "bugs fixed); remove Packet Fixer on both server and clients to get them back.");
        }
        if (KRYPTON) {
            NOTES.add("Krypton (or a fork) is installed: RatNetworking's pipeline, flush and "
                    + "VarInt patches are disabled. RatNetworking includes Krypton's optimizations; "
                    + "remove Krypton to use them.");
        }
        if (VMP) {
            NOTES.add("VMP is installed: RatNetworking's flush consolidation, disconnect, event "
                    + "loop and entity tracker patches are disabled.");
        }
        if (CONNECTIVITY) {
            NOTES.add("Connectivity is installed: RatNetworking's timeouts, outgoing packet size "
                    + "limit and non-blocking disconnect are disabled (Connectivity patches the same "
                    + "code; its own settings apply). Everything else stays on.");
        }
        if (IMMERSIVE_PORTALS) {
            NOTES.add("Immersive Portals is installed: the chunk entity lookup is disabled "
                    + "(it sends entities across portals differently).");
        }
    }

    private ModCompat() {
    }

    /**
     * A missing mod list gives false, and so does any Throwable thrown by the lookup. A mod that
     * is absent and a lookup that failed therefore look the same, and the matching feature stays
     * enabled.
     */
    private static boolean present(String modId) {
        try {
            LoadingModList mods = FMLLoader.getLoadingModList();
            return mods != null && mods.getModFileById(modId) != null;
        } catch (Throwable t) {
            // Detection must never break startup.
            return false;
        }
    }

    /** Human-readable notes for {@code /ratnetworking}. */
    public static List<String> notes() {
        // Callers receive a read-only view and cannot add or remove notes; it is empty when no
        // listed mod was found.
        return Collections.unmodifiableList(NOTES);
    }
}

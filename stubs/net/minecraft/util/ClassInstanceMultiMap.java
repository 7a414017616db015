// Stand-in for Minecraft's ClassInstanceMultiMap: the entities of one section.
package net.minecraft.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassInstanceMultiMap<T> extends AbstractCollection<T> {
    /**
     * One list only; the game's map also indexes values by class.
     */
    private final List<T> all = new ArrayList<>();

    @Override
    public boolean add(T value) {
        return all.add(value);
    }

    @Override
    public boolean remove(Object value) {
        return all.remove(value);
    }

    @Override
    public Iterator<T> iterator() {
        return all.iterator();
    }

    @Override
    public int size() {
        return all.size();
    }
}

/*
 * Tests the ArrayAdapter base class through a minimal String subclass, recording every
 * notification a registered observer receives. Each change to the list is checked for both the
 * resulting items and the exact insert, remove or move notice. Sort and clear give a general
 * change, and setNotifyOnChange(false) silences both an add and a clear.
 */
package com.jaldeno.player.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ArrayAdapterTest extends AppTestCase {

    /**
     * Plain views and an empty bind are enough here, since only the item list and its
     * notifications are tested.
     */
    private static class Adapter extends ArrayAdapter<String, RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * Records the notifications an adapter sends.
     */
    private static List<String> watch(RecyclerView.Adapter<?> adapter) {
        // Each callback appends a short text, e.g. "inserted 1+2" for two items at index 1, so the
        // whole sequence can be compared as one list.
        final List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                events.add("changed");
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("removed " + start + "+" + count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                events.add("moved " + from + ">" + to);
            }
        });
        return events;
    }

    private static List<String> items(ArrayAdapter<String, ?> adapter) {
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void changesNotifyWhatChanged() {
        final Adapter adapter = new Adapter();
        final List<String> events = watch(adapter);
        // Trace: [b]; [b, c, d]; [b, c, d, e]; [a, b, c, d, e]. Removing c at index 2 gives [a, b,
        // d, e], and removing an absent item sends nothing. Moving 0 to 3 gives [b, d, e, a], and
        // removing index 1 leaves [b, e, a].
        adapter.add("b");
        adapter.addAll(Arrays.asList("c", "d"));
        adapter.addAll("e");
        adapter.insert("a", 0);
        adapter.remove("c");
        adapter.remove("missing");
        adapter.moveItem(0, 3);
        adapter.removeItem(1);
        assertEquals(Arrays.asList("b", "e", "a"), items(adapter));
        assertEquals(Arrays.asList("inserted 0+1", "inserted 1+2", "inserted 3+1", "inserted 0+1",
                "removed 2+1", "moved 0>3", "removed 1+1"), events);
        // Sorting and clearing each send one general change, recorded as events 7 and 8.
        adapter.sort(String::compareTo);
        assertEquals(Arrays.asList("a", "b", "e"), items(adapter));
        assertEquals(2, adapter.getPosition("e"));
        adapter.clear();
        assertEquals(0, adapter.getItemCount());
        assertEquals(Arrays.asList("changed", "changed"), events.subList(7, 9));
    }

    @Test
    public void notificationsCanBeTurnedOff() {
        final Adapter adapter = new Adapter();
        final List<String> events = watch(adapter);
        // With notifications off, neither the add nor the clear reaches the observer.
        adapter.setNotifyOnChange(false);
        adapter.add("a");
        adapter.clear();
        assertEquals(0, events.size());
    }
}

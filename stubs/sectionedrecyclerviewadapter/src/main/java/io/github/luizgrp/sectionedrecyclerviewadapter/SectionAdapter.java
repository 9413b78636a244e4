// Stand-in for SectionedRecyclerViewAdapter (published on JitPack only, not on Maven Central): notifications of one section,
// with positions relative to the section's items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionAdapter {
    private final SectionedRecyclerViewAdapter adapter;
    private final Section section;

    SectionAdapter(SectionedRecyclerViewAdapter adapter, Section section) {
        this.adapter = adapter;
        this.section = section;
    }

    private int firstItemPosition() {
        return adapter.getSectionPosition(section) + (section.hasHeader() ? 1 : 0);
    }

    public void notifyHeaderChanged() {
        if (section.hasHeader()) {
            adapter.notifyItemChanged(adapter.getSectionPosition(section));
        }
    }

    public void notifyItemRangeRemoved(int positionStart, int itemCount) {
        adapter.notifyItemRangeRemoved(firstItemPosition() + positionStart, itemCount);
    }

    public void notifyAllItemsInserted() {
        adapter.notifyItemRangeInserted(firstItemPosition(), section.getContentItemsTotal());
    }
}

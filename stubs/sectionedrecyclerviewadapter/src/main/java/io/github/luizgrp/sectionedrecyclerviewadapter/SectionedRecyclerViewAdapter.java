// Stand-in for SectionedRecyclerViewAdapter (published on JitPack only, not on Maven Central): a RecyclerView adapter made of
// sections; each section has a header view type and an item view type.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each section gets just two view types here: its list index times two for the header, plus one
 * for items, so the second section's header is 2 and its items are 3. The library also has footers
 * and loading, failed and empty states, and its addSection returns a generated tag where this one
 * returns nothing.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Section> sections = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
    }

    public SectionAdapter getAdapterForSection(Section section) {
        if (!sections.contains(section)) {
            throw new IllegalArgumentException("Section is not in this adapter");
        }
        return new SectionAdapter(this, section);
    }

    /** Adapter position of the section's first row. */
    int getSectionPosition(Section section) {
        int position = 0;
        for (Section s : sections) {
            if (s == section) {
                return position;
            }
            position += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section is not in this adapter");
    }

    private Section getSectionForPosition(int position) {
        int start = 0;
        for (Section s : sections) {
            int end = start + s.getSectionItemsTotal();
            if (position < end) {
                return s;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Item index inside its section for an adapter position (-1 for a header row). */
    public int getPositionInSection(int position) {
        Section section = getSectionForPosition(position);
        return position - getSectionPosition(section) - (section.hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section s : sections) {
            count += s.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        return sections.indexOf(section) * 2 + (getPositionInSection(position) < 0 ? 0 : 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.getHeaderResourceId() : section.getItemResourceId(), parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        int positionInSection = getPositionInSection(position);
        if (positionInSection < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, positionInSection);
        }
    }
}

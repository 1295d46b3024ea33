package com.pellebex.app.utils.filter_list;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the elements the filter matches against the tag, in their order.
 */
public class FilterList<T> {

    public <E> List<T> filterList(List<T> originalList, Filter<T, E> filter, E expectedTag) {
        List<T> filteredList = new ArrayList<>();
        for (T element : originalList) {
            if (filter.isMatched(element, expectedTag)) {
                filteredList.add(element);
            }
        }
        return filteredList;
    }
}

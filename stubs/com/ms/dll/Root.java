package com.ms.dll;

import java.util.ArrayList;
import java.util.List;

// Stands in for the Microsoft VM's com.ms.dll.Root: alloc keeps an object reachable while native
// code holds it (CursorCallback's window procedure) and gives back a handle for it.
public final class Root {
    private static final List<Object> roots = new ArrayList<Object>();

    public static int alloc(Object o) {
        roots.add(o);
        return roots.size();
    }
}

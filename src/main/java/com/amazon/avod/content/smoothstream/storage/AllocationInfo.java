/*
 * Keeps a tree of native allocation handles addressed by integer paths. put walks the path from
 * the root, creating any missing nodes with handle 0, and stores the handle at the last node.
 * remove detaches the node at a path, walks its whole subtree breadth-first, and passes each
 * nonzero handle to a callback the caller supplies. A handle of 0 marks a node with no allocation
 * of its own. Example: put(7, 1, 2) adds node 1 with handle 0 and node 2 beneath it with handle 7;
 * remove(r, 1) then drops both and calls r.run(7) once.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tracks content allocated in native memory using a tree structure. Each node represents an allocated
 * content item. The structure allows to remove items by sub-hierarchy.
 */
public class AllocationInfo {

    /**
     * Can free a native memory allocation with the given handle.
     */
    public interface RemoveRunnable {
        void run(long handle);
    }

    public AllocationInfo() {
        mAllocations = new AllocationNode();
    }

    public Set<Integer> getChildren(int ... path) {
        AllocationNode node = getNode(path);
        if (node == null) {
            return null;
        } else {
            // Returns the live key set of the child HashMap rather than a copy, so later put or
            // remove calls below this node change what the caller sees. null means either that the
            // path is absent or that the node has no children yet.
            return node.mChildren == null ? null : node.mChildren.keySet();
        }
    }

    public void put(long handle, int ... path) {
        AllocationNode currentNode = mAllocations;
        for (int l: Objects.requireNonNull(path)) {
            AllocationNode node = currentNode.get(l);
            if (node == null) {
                currentNode = currentNode.put(l);
            } else {
                currentNode = node;
            }
        }
        // Overwrites any earlier handle at this path without passing it to a remove callback; with
        // an empty path, the root itself gets the handle.
        currentNode.mHandle = handle;
    }

    /**
     * @param removeRunnable may remove the actual physical allocation associated with the handle
     * @param path sub-tree which will get removed along with the entry
     */
    public void remove(final RemoveRunnable removeRunnable, int ... path) {
        Preconditions.checkNotNull(removeRunnable, "removeRunnable");
        AllocationNode node = mAllocations;
        AllocationNode parentNode = mAllocations;
        int last = 0;
        for (int l: Objects.requireNonNull(path)) {
            last = l;
            parentNode = node;
            node = node.get(l);
            if (node == null) {
                break;
            }
        }
        if (node == null) {
            return;
        }
        Queue<AllocationNode> queue = new LinkedBlockingQueue<>();
        // The subtree is unlinked from its parent before any callback runs, so it is already gone
        // from the tree if a callback throws.
        queue.add(parentNode.mChildren == null ? null : parentNode.mChildren.remove(last));
        AllocationNode item;
        while((item = queue.poll()) != null) {
            if (item.mChildren != null) {
                queue.addAll(item.mChildren.values());
            }
            // Nodes that put created only as intermediate steps keep handle 0 and are skipped
            // here.
            if (item.mHandle != 0L) {
                removeRunnable.run(item.mHandle);
            }
        }
    }

    public final AllocationNode getNode(int... path) {
        AllocationNode node = mAllocations;
        for (int i: Objects.requireNonNull(path)) {
            node = node.get(i);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Node in the allocation tree
     */
    public static class AllocationNode {

        public long mHandle;

        public Map<Integer, AllocationNode> mChildren;

        private AllocationNode() {
            mHandle = 0L;
        }

        public AllocationNode get(Integer id) {
            if (mChildren == null) {
                return null;
            }
            return mChildren.get(id);
        }

        public AllocationNode put(Integer id) {
            if (mChildren == null) {
                mChildren = new HashMap<>();
            }
            final AllocationNode child = new AllocationNode();
            mChildren.put(id, child);
            return child;
        }
    }

    public final AllocationNode mAllocations;
}

package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A utility for representing a model and finding transition paths given a source and target state.
 *
 * @param <S> Represents the entity being transitioned.
 * @param <T> Represents the trigger type initiating the transition.
 */
public class StateModel<S, T> {
    /**
     * A representation of a model state.
     */
    public class Node {
        /** The state associated with this node. */
        public final State<S, T> mState;
        /** The parent node ({@link State}) of this node. */
        public final Node mParent;
        /** The list of child nodes ({@link State}) of this node. */
        public final List<Node> mChildren = new LinkedList<>();
        /**
         * Creates a new node of the model.
         * @param state The state to represent.
         * @param parent The parent node of the specified state or null for the root.
         */
        public Node(final State<S, T> state, final Node parent) {
            // The root is the only node with a null state and a null parent.
            mState = state;
            mParent = parent;
        }
    }

    /** The state map from which to perform look ups. */
    public final Map<State<S, T>, Node> mStateMap = new HashMap<>();
    /** The root most state of the model for reference. */
    public final Node mRoot;

    /**
     * Creates a new modeled state.
     */
    public StateModel() {
        // The root is a sentinel and is never put in mStateMap, so it can only be passed as a
        // Node, never looked up as a State.
        mRoot = new Node(null, null);
    }

    /**
     * Adds the specified state to the model.  If the state was previously declared this method will
     * throw an exception and stop processing.
     * @param parent The parent node of the specified state.
     * @param state The specific state to add to the model.
     */
    public final void addState(final Node parent, final State<S, T> state) {
        Objects.requireNonNull(state);
        // Each state may appear once in the whole tree, not just once under one parent. Lookups
        // rely on the state's equals and hashCode.
        Preconditions.checkState(!mStateMap.containsKey(state), "State %s was already declared.", state);

        final Node node = new Node(state, parent);

        mStateMap.put(state, node);
        // parent must be a node of this model, such as mRoot or a node already added.
        parent.mChildren.add(node);
    }

    /**
     * Gets the list of all ancestor states of the specified state, up until the root of the model or until
     * the termination state is encountered, whichever comes first.
     * @param state The state to look-up.
     * @param termination The state to use as a termination point for the search.
     * @return A list of all ancestors, exclusive of the termination state.
     */
    public List<State<S, T>> getAncestors(final State<S, T> state, final State<S, T> termination) {
        // A null termination also fails this check, since null is never a key in the map.
        Preconditions.checkState(mStateMap.containsKey(termination), "State %s was never declared.", termination);

        return getAncestors(state, mStateMap.get(termination));
    }

    /**
     * Gets the list of all ancestor states of the specified state, up until the termination node is
     * encountered.
     * @param state The state whose ancestors should be listed.
     * @param termination The node to use as a termination point for the search.
     * @return A list of all ancestors, exclusive of the termination node.
     */
    public final List<State<S, T>> getAncestors(final State<S, T> state, final Node termination) {
        // termination must be mRoot or lie on the parent chain of state. The walk stops only when
        // it reaches termination.
        Objects.requireNonNull(state);
        Preconditions.checkState(mStateMap.containsKey(state), "State %s was never declared.", state);

        final List<State<S, T>> ancestors = new LinkedList<>();
        Node parent = mStateMap.get(state);

        // Neither the start node nor termination is included, and results are nearest first. For
        // root > A > B > C, getAncestors(C, mRoot) gives [B, A].
        while (parent != termination) {
            parent = parent.mParent;

            if (parent == termination) {
                break;
            }

            ancestors.add(parent.mState);
        }
        return ancestors;
    }

    /**
     * Finds and adds states specified to be exited or entered in order to transition from the a source state
     * to a target state to the associated lists.
     * @param source The source or state transitioning from.
     * @param target The target or state transitioning to.
     * @param exit The list of state representations to be exited by the transition.
     * @param enter The list of state representations to be entered by the transition.
     */
    public void getTransitionPath(final State<S, T> source, final State<S, T> target, final List<State<S, T>> exit, final List<State<S, T>> enter) {
        Objects.requireNonNull(exit);
        Objects.requireNonNull(enter);

        // A null source means the first transition: enter every ancestor from the top down, then
        // the target.
        if (source == null) {
            Objects.requireNonNull(target);
            enter.addAll(Lists.reverse(getAncestors(target, mRoot)));
            enter.add(target);
        } else if (target == null) {
            final List<State<S, T>> originAncestors = getAncestors(source, mRoot);
            exit.add(source);
            exit.addAll(originAncestors);
        } else {
            final List<State<S, T>> targetAncestors = getAncestors(target, mRoot);

            // Target is a proper ancestor of source, so exit up to and including the target and
            // then re-enter it. For A > B > C with source C and target A, exit is [C, B, A] and
            // enter is [A].
            if (getAncestors(source, mRoot).contains(target)) {
                // Target is an ancestor of source
                exit.add(source);
                exit.addAll(getAncestors(source, target));

                exit.add(target);
                enter.add(target);
            } else if (targetAncestors.contains(source)) {
                // Target is a descendant of source
                enter.addAll(Lists.reverse(getAncestors(target, source)));
                enter.add(target);
            } else {
                // When source equals target it also ends up here. The common ancestor is the
                // source itself, so it is exited and re-entered once.
                Preconditions.checkState(mStateMap.containsKey(target), "State %s was never declared.", target);
                Preconditions.checkState(mStateMap.containsKey(source), "State %s was never declared.", source);

                // Find common parent
                Node targetNode = mStateMap.get(target);
                Node sourceNode = mStateMap.get(source);

                // Get required distances for source and target from root
                int targetDistance = 0, sourceDistance = 0;
                Node tNode = targetNode, sNode = sourceNode;

                // Depth counts edges to the root. A top-level state has depth 1.
                while (tNode != mRoot) {
                    tNode = tNode.mParent;
                    targetDistance++;
                }

                while (sNode != mRoot) {
                    sNode = sNode.mParent;
                    sourceDistance++;
                }

                // Lift the deeper node until both sit at the same depth, so stepping up together
                // can meet. For root > A > B > C and root > A > D, C is lifted to B, and then B
                // and D step up to meet at A.
                while (targetDistance > sourceDistance) {
                    targetNode = targetNode.mParent;
                    targetDistance--;
                }

                while (sourceDistance > targetDistance) {
                    sourceNode = sourceNode.mParent;
                    sourceDistance--;
                }

                Node ancestor = mRoot;

                // If the two branches only meet at the root, ancestor stays mRoot.
                while (targetNode != mRoot && sourceNode != mRoot) {
                    if (targetNode == sourceNode) {
                        ancestor = targetNode;
                        break;
                    }

                    targetNode = targetNode.mParent;
                    sourceNode = sourceNode.mParent;
                }

                final State<S, T> ancestorState = ancestor.mState;

                // A null state only occurs at mRoot. In that case the two branches share no state,
                // so every ancestor on both sides is exited and entered.
                if (ancestorState != null) {
                    exit.add(source);
                    exit.addAll(getAncestors(source, ancestorState));
                    enter.addAll(Lists.reverse(getAncestors(target, ancestorState)));
                    enter.add(target);
                } else {
                    exit.add(source);
                    exit.addAll(getAncestors(source, mRoot));

                    enter.addAll(Lists.reverse(getAncestors(target, mRoot)));
                    enter.add(target);
                }
            }

        }
    }
}

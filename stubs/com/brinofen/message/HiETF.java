/*
 * Stand-in for the host platform's message tree: a tree of named nodes with values. Only the
 * members that hiversion calls are here.
 */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {

    private String name;

    private String value;

    private HiETF parent;

    private final List<HiETF> children = new ArrayList<HiETF>();

    public HiETF(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HiETF getParent() {
        return parent;
    }

    public HiETF getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public HiETF getNext() {
        if (parent == null)
            return null;
        int i = parent.children.indexOf(this) + 1;
        return i < parent.children.size() ? parent.children.get(i) : null;
    }

    /** The first child of exactly this name, or null. */
    public HiETF getChildNode(String name) {
        for (HiETF child : children)
            if (child.name.equals(name))
                return child;
        return null;
    }

    public String getChildValue(String name) {
        HiETF child = getChildNode(name);
        return child == null ? null : child.value;
    }

    public boolean isExist(String name) {
        return getChildNode(name) != null;
    }

    /** Sets the value of the named child, made when missing. */
    public void setChildValue(String name, String value) {
        HiETF child = getChildNode(name);
        if (child == null)
            child = appendNode(name);
        child.value = value;
    }

    public HiETF appendNode(String name) {
        return appendNode(new HiETF(name));
    }

    public HiETF appendNode(HiETF node) {
        node.parent = this;
        children.add(node);
        return node;
    }

    public HiETF addNode(String name) {
        return appendNode(name);
    }

    /** Appends the child name_index. */
    public HiETF addArrayNode(String name, int index) {
        return appendNode(name + "_" + index);
    }

    public HiETF getArrayChildNode(String name, int index) {
        return getChildNode(name + "_" + index);
    }

    public void removeChildNode(String name) {
        removeChildNode(getChildNode(name));
    }

    public void removeChildNode(HiETF node) {
        if (node != null && children.remove(node))
            node.parent = null;
    }
}

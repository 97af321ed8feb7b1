// Stand-in for the host platform's TreeNode: a node of a tree shown to the user, with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String parentid;

    private String id;

    private String text;

    private boolean isOpened;

    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}

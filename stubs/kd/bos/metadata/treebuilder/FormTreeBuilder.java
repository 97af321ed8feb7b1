// Stand-in for the host platform's FormTreeBuilder: the field tree of an entity type.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * A root node for the entity, a node a field under it (id = the field's key), an entry's fields under the
     * entry's node, keyed "entry.field" when the option asks for the entry prefix. Primary keys are left out.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getName());
        addChildren(root, entityType, null, option);
        return root;
    }

    private static void addChildren(TreeNode parent, DynamicObjectType type, String entry, PropTreeBuildOption option) {
        for (DynamicProperty property : type.getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            String key = entry != null && option.isIncludeEntryEntityAsKeyPrefix() ? entry + "." + property.getName() : property.getName();
            TreeNode node = new TreeNode(parent.getId(), key, property.getDisplayName());
            if (property instanceof DynamicCollectionProperty) {
                addChildren(node, ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), property.getName(), option);
            }
            parent.addChild(node);
        }
    }
}

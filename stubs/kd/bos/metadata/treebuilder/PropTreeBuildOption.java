// Stand-in for the host platform's PropTreeBuildOption: how a field tree is built.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includeEntryEntityAsKeyPrefix;

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}

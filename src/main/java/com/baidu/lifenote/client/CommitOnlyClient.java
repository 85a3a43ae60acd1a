/*
 * Wraps one Client built from a local SyncConfig and exposes a commit that reports failure as
 * false instead of throwing.
 */
package com.baidu.lifenote.client;

import com.baidu.bsfs.Client;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: CommitOnlyClient
 * @Description: a client which does nothing but commit. 
 */
public class CommitOnlyClient {
    Client client;
    
    MergeStrategy merge = new CommitOnlyMerge(this);
    
    /**
     * Any failure while building the storage description or the client is rethrown unchecked; a
     * null config leaves client null.
     */
    public CommitOnlyClient(SyncConfig localConfig) {
        try {
            if (localConfig != null) {
                client = new Client(localConfig.buildStorageDesc().getConfig());
            }
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    public boolean commit(){
        try {
            // With a null client this call throws NullPointerException, which the catch turns into
            // false.
            client.commit(null);
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

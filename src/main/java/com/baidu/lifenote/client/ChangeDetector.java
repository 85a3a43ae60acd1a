package com.baidu.lifenote.client;

import com.baidu.bsfs.AuthFailException;
import com.baidu.bsfs.Changed;
import com.baidu.bsfs.Client;
import com.baidu.bsfs.MergeStrategy;

/**  
 * @ClassName: ChangeDetector
 * @Description: checks whether an update of the client reports any changes.
 */
public class ChangeDetector {

    MergeStrategy merge = new ChangeDetectMerge(this);

    Client        client;
    
    public ChangeDetector(SyncConfig localConfig) {
        try {
            if (localConfig != null) {
                // With a null config, client stays null and hasChanges returns false.
                client = new Client(localConfig.buildStorageDesc().getConfig());
            }
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
    * @return true if the update reports any change, otherwise false.
    */
    
    public boolean hasChanges() {
        try {
            // Detection goes through update with merge; a null or empty result means no changes.
            Changed[] changes = client.update(merge);
            if (changes == null || changes.length == 0) {
                return false;
            }
        }
        catch (AuthFailException e) {
            // Auth failures propagate; any other failure reads as no changes.
            throw sneakyThrow(e);
        }
        catch (Throwable ex) {

            return false;
        }

        return true;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

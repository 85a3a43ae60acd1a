package com.baidu.lifenote.client;

import com.baidu.bsfs.Client;

/**  
 * @ClassName: CancellableClient
 * @Description: a cancellable client
 */
public class CancellableClient {

    Client client;

    public void cancel() {

        // client must be set first; a null client throws here.
        client.cancel();
    }
}

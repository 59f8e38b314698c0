/* Stand-in for Firebase transport's backend decoration step. */
package uploader;

import event.EventRecord;

public interface UploadBackend extends backend.Backend {
    EventRecord decorate(EventRecord record);
}

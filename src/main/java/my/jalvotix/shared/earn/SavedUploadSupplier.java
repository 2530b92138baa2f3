/*
 * Exposes UploadQueue.Saved.supply() as an ObjectSupplier and returns its result unchanged.
 */
package my.jalvotix.shared.earn;

import unnamed.ObjectSupplier;

public final class SavedUploadSupplier implements ObjectSupplier {

    @Override
    public final Object invoke() {
        return UploadQueue.Saved.supply();
    }
}

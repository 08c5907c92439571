/*
 * Delegates to the store's own Firestore sync and must be called from a coroutine.
 */
package fr.fendaro.togezer.features.petals

internal suspend fun syncPetalsFromFirestore(store: PetalsPreferencesStore) {
    store.syncFromFirestore()
}

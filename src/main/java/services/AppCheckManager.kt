/*
 * Pairs token storage with the last restored token, which is null until one is cached.
 */
package services

class AppCheckManager(val storage: TokenStorage) {
    var cachedToken: StoredToken? = null
}

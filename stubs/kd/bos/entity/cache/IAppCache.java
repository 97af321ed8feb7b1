// Stand-in for the host platform's IAppCache: a cache shared by the pages of an app.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}

package dev.dorrorio.clients.ingestion.publisher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A publish or unpublish message for one object, identified by its key.
 *
 * @param <T> the type of the payload
 */
public final class Message<T> {

  private final String key;
  private final String action;
  private final Long eventTime;
  private final Map<String, String> properties;
  private final T payload;

  private Message(String key, String action, Long eventTime, Map<String, String> properties,
      T payload) {
    this.key = key;
    this.action = action;
    this.eventTime = eventTime;
    this.properties = properties;
    this.payload = payload;
  }

  public static Builder newPublishMessage(String key, Object payload) {
    return new Builder(key, "publish", payload);
  }

  /**
   * An unpublish message has no payload.
   */
  public static Builder newUnpublishMessage(String key) {
    return new Builder(key, "unpublish", null);
  }

  public String getKey() {
    return key;
  }

  public String getAction() {
    return action;
  }

  public Long getEventTime() {
    return eventTime;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public T getPayload() {
    return payload;
  }

  /**
   * Builds a {@link Message}; the event time is null and the properties are empty unless set.
   */
  public static final class Builder {

    private final String key;
    private final String action;
    private final Object payload;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private Long eventTime;

    private Builder(String key, String action, Object payload) {
      this.key = key;
      this.action = action;
      this.payload = payload;
    }

    public Builder withEventTime(Long eventTime) {
      this.eventTime = eventTime;
      return this;
    }

    public Builder withProperty(String name, String value) {
      properties.put(name, value);
      return this;
    }

    /**
     * The payload is taken to be of the type the caller asks for.
     */
    @SuppressWarnings("unchecked")
    public <T> Message<T> build() {
      return new Message<>(key, action, eventTime, new LinkedHashMap<>(properties), (T) payload);
    }

  }

}

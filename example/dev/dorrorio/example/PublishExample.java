/*
 * Runs a publisher against the endpoint, token and channel given as the three arguments, sharing
 * one HTTP requester that try-with-resources closes at the end. It sends one page, then a list of
 * pages, a keyed publish, an unpublish and a list of built messages, in that order. Single calls
 * print their message. List calls print one line per result through print. In RestPublisherTest a
 * failed single call throws, which here would end main before the later calls run.
 */
package dev.dorrorio.example;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;
import dev.dorrorio.clients.ingestion.impl.ApacheHttpRequester;
import dev.dorrorio.clients.ingestion.impl.RestPublisher;
import dev.dorrorio.clients.ingestion.publisher.IngestionResult;
import dev.dorrorio.clients.ingestion.publisher.Message;
import dev.dorrorio.clients.ingestion.publisher.Publisher;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Publishes pages as a caller does; {@code main(endpoint, token, channel)}, see the README.
 */
public final class PublishExample {

  /**
   * The model class this example publishes.
   */
  public static final class Page {

    /**
     * Never read in this class; RestPublisherTest writes a Page with the same two fields as
     * {"title":{"string":"Home"},"views":3}.
     */
    private final String title;
    private final int views;

    public Page(String title, int views) {
      this.title = title;
      this.views = views;
    }

  }

  /**
   * With fewer than three arguments, args[0] or a later index throws
   * ArrayIndexOutOfBoundsException before anything is sent.
   */
  public static void main(String[] args) throws IOException, DorrorioClientException {
    try (ApacheHttpRequester httpRequester = new ApacheHttpRequester()) {
      Publisher<Page> publisher = new RestPublisher<>(URI.create(args[0]), args[1], httpRequester,
          args[2], Page.class);
      System.out.println(publisher.send(new Page("Home", 3)).getMessage());
      print(publisher.send(List.of(new Page("About", 1), new Page("Contact", 2))));
      System.out.println(publisher.publish("home", new Page("Home", 4)).getMessage());
      System.out.println(publisher.unpublish("home").getMessage());
      // build() takes its type from the list it goes into, so the unpublish message is typed like
      // the publish one although its payload is null.
      print(publisher.sendMessages(List.of(
          Message.newPublishMessage("about", new Page("About", 5))
              .withEventTime(System.currentTimeMillis())
              .withProperty("locale", "en")
              .build(),
          Message.newUnpublishMessage("contact").build())));
    }
  }

  private static void print(List<IngestionResult> results) {
    for (IngestionResult result : results) {
      // A NOT_AN_OBJECT failure, for example, prints as "NOT_AN_OBJECT: Item ... is not a JSON
      // object".
      System.out.println(result.getSuccess() != null ? result.getSuccess().getMessage()
          : String.format("%s: %s", result.getFailure().getErrorCode(),
              result.getFailure().getErrorMessage()));
    }
  }

}

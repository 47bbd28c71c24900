/*
 * Routes SAX events either to this handler's own hooks or to a delegate handler that takes over a
 * nested part of the document, and buffers the text of chosen elements for a callback. Delegates
 * are registered on the topmost handler of the parent chain. While one is active, start and
 * character events go to it, and so do end events until its lifetime reports an end tag.
 * Registering another delegate pushes the active one onto a stack, and it is popped when the newer
 * lifetime ends. Subclasses react through startElementImpl, endElementImpl and
 * delegateHandlingEnded.
 */
package net.fenvonex.api.processing;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that can pass processing of nested elements on to delegate
 * handlers, and can collect the character content of chosen elements.
 */
class SimpleSaxHandler extends DefaultHandler {
  private SimpleSaxHandler parent;
  /**
   * Suspended delegates, most recent last; kept index-aligned with childDelegateLifetimes, and
   * both lists are created on the first push.
   */
  private List<SimpleSaxHandler> childDelegates;
  private List<DelegateLifetime> childDelegateLifetimes;
  private SimpleSaxHandler currentDelegate;
  private DelegateLifetime currentDelegateLifetime;

  private CharacterCollectionStrategy characterCollectionStrategy;
  private CollectionCallback collectionCallbackOrNull;
  /**
   * Created on the first collection and reset, not replaced, for later ones.
   */
  private CharArrayWriter characterCollector;

  protected interface DelegateLifetime {
    void onStart(String qName, Attributes attributes);

    boolean isEnd(String qName);
  }

  protected static class SimpleDelegateLifetime implements DelegateLifetime {
    private final String qName;
    /**
     * Starts at one to stand for the element already open when the lifetime is created. For
     * <a><a></a></a> registered at the outer a, the inner start raises it to 2, the inner end
     * lowers it to 1, and only the outer end reaches 0.
     */
    private int count = 1;

    public SimpleDelegateLifetime(String qName) {
      Check.notNullOrEmpty(qName, "qName");
      this.qName = qName;
    }

    @Override
    public boolean isEnd(String qName) {
      if (this.qName.equals(qName)) {
        count--;
        if (count == 0) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void onStart(String qName, Attributes attributes) {
      if (this.qName.equals(qName)) {
        count++;
      }
    }
  }

  public static interface CollectionCallback {
    void collectionEnded(String collected);
  }

  public static interface CharacterCollectionStrategy {
    CollectionCallback getCollectionCallbackOrNull(String qName, Attributes attributes);
  }

  public static class FixedCharacterCollectionStrategy implements CharacterCollectionStrategy {
    private final HashSet<String> nameSet;
    private final Map<String, String> nameToCollectedStringMap;

    public FixedCharacterCollectionStrategy(HashSet<String> nameSet) {
      this.nameSet = nameSet;
      nameToCollectedStringMap = new HashMap<String, String>(nameSet.size());
    }

    @Override
    public CollectionCallback getCollectionCallbackOrNull(final String qName, Attributes attributes) {
      // Each matching start gets its own callback bound to that qName; names outside the set yield
      // null, so no text is collected for them.
      if (nameSet.contains(qName)) {
        return new CollectionCallback() {
          @Override
          public void collectionEnded(String collected) {
            // A later element with the same name overwrites the text stored for an earlier one.
            nameToCollectedStringMap.put(qName, collected);
          }
        };
      }
      return null;
    }

    public String getCollectedOrNull(String qName) {
      return nameToCollectedStringMap.get(qName);
    }
  }

  private SimpleSaxHandler getRootAncestor() {
    SimpleSaxHandler testHandler = this;
    // Walks parent links up to the handler with no parent, which owns the delegate stack.
    while (testHandler.parent != null) {
      testHandler = testHandler.parent;
    }
    return testHandler;
  }

  protected final void setCharacterCollectionStrategy(CharacterCollectionStrategy strategy) {
    this.characterCollectionStrategy = strategy;
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (currentDelegate != null) {
      // The lifetime sees every start while its delegate is active, so nested elements of its name
      // are counted.
      currentDelegateLifetime.onStart(qName, attributes);
      currentDelegate.startElement(uri, localName, qName, attributes);
    } else {
      // Collection is set up before startElementImpl runs, so a collectCharacters call made there
      // replaces this callback.
      if (characterCollectionStrategy != null) {
        CollectionCallback callbackOrNull =
            characterCollectionStrategy.getCollectionCallbackOrNull(qName, attributes);
        if (callbackOrNull != null) {
          collectCharacters(callbackOrNull);
        }
      }
      startElementImpl(qName, attributes);
    }
  }

  protected void startElementImpl(String qName, Attributes attributes) throws SAXException {
  }

  @Override
  public final void endElement(String uri, String localName, String qName) throws SAXException {
    boolean isDelegated = false;
    if (currentDelegate != null) {
      // The closing tag that ends a lifetime never reaches the ending delegate. It goes on to the
      // resumed delegate, which handled the matching start tag, or else falls through to this
      // handler's own collection and endElementImpl.
      if (currentDelegateLifetime.isEnd(qName)) {
        currentDelegate.delegateHandlingEnded();
        int noParents = childDelegates != null ? childDelegates.size() : 0;
        if (noParents > 0) {
          currentDelegate = childDelegates.remove(noParents - 1);
          currentDelegateLifetime = childDelegateLifetimes.remove(noParents - 1);
          // Re-running endElement lets the resumed lifetime also see this tag; if it ends there
          // too, the pop repeats further down the stack.
          endElement(uri, localName, qName);
          return;
        } else {
          currentDelegate = null;
          currentDelegateLifetime = null;
        }
      } else {
        currentDelegate.endElement(uri, localName, qName);
        isDelegated = true;
      }
    }
    if (!isDelegated) {
      // Collection closes at the first end tag this handler handles itself. For <a>x<b>y</b>z</a>
      // collecting a, the callback gets "xy" when </b> arrives.
      if (collectionCallbackOrNull != null) {
        String collected = characterCollector.toString();
        collectionCallbackOrNull.collectionEnded(collected);
        // The buffer is reset and the callback cleared, so later text is ignored until the next
        // collection starts.
        characterCollector.reset();
        collectionCallbackOrNull = null;
      }
      endElementImpl(qName);
    }
  }

  protected void endElementImpl(String qName) throws SAXException {
  }

  protected final void addDelegate(SimpleSaxHandler delegate, DelegateLifetime lifetime) {
    delegate.parent = this;
    // Addressing the root means a delegate that registers its own delegates still adds them to the
    // one shared stack.
    SimpleSaxHandler root = getRootAncestor();
    root.addDelegateImpl(delegate, lifetime);
  }

  protected final void addDelegate(SimpleSaxHandler delegate, String qNameForEnd) {
    addDelegate(delegate, new SimpleDelegateLifetime(qNameForEnd));
  }

  private final void addDelegateImpl(SimpleSaxHandler delegate, DelegateLifetime lifetime) {
    // Only an active delegate is pushed; the new one takes over until its lifetime ends.
    if (currentDelegate != null) {
      if (childDelegates == null) {
        childDelegates = new ArrayList<SimpleSaxHandler>();
        childDelegateLifetimes = new ArrayList<DelegateLifetime>();
      }
      childDelegates.add(currentDelegate);
      childDelegateLifetimes.add(currentDelegateLifetime);
    }
    currentDelegate = delegate;
    currentDelegateLifetime = lifetime;
  }

  protected void delegateHandlingEnded() throws SAXException {
  }

  protected final void collectCharacters(CollectionCallback collectionCallback)
      throws SAXException {
    if (collectionCallback == null) {
      // A null callback would be indistinguishable from the no-collection state, so it is
      // rejected.
      throw new NullPointerException("Cannot be null");
    }
    if (characterCollector == null) {
      characterCollector = new CharArrayWriter();
    } else {
      // Resetting discards text from a collection that was still open, so only text after this
      // call is kept.
      characterCollector.reset();
    }
    this.collectionCallbackOrNull = collectionCallback;
  }

  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    if (currentDelegate != null) {
      currentDelegate.characters(ch, start, length);
    } else {
      if (collectionCallbackOrNull != null) {
        // Text outside a collection is dropped.
        characterCollector.write(ch, start, length);
      }
    }
  }
}

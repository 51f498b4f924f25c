// Stand-in for React Native's EventDispatcher: each event is handed at once to the listeners that
// play JavaScript's part.
package com.facebook.react.uimanager.events;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
  public interface Listener {
    void onEventDispatch(Event<?> event);
  }

  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

  public void dispatchEvent(Event<?> event) {
    for (Listener listener : listeners) listener.onEventDispatch(event);
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }
}

/*
 * Runs editor navigation through a supplied scheduler, and requests made before the scheduled
 * drain collapse into the latest one. A generation counter, bumped by each request, accepted
 * confirmation and invalidate, drops refresh work captured under an older generation. Refresh work
 * that arrives while navigation is pending waits until confirmation ends.
 */
package io.github.mivivia.iptvboss.panels;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class EditorNavigation {
  private final Consumer<Runnable> later;
  private final List<Runnable> deferred = new ArrayList<>();
  private Runnable pending;
  private boolean confirming;
  private volatile long generation;

  EditorNavigation(Consumer<Runnable> later) {
    this.later = later;
  }

  boolean isPending() {
    return pending != null || confirming;
  }

  void invalidate() {
    generation++;
  }

  /**
   * Only a request made when none is pending schedules a drain; later ones replace pending, so the
   * last confirm and finish win.
   */
  void request(BooleanSupplier confirm, Consumer<Boolean> finish) {
    boolean scheduled = pending != null;
    generation++;
    pending =
        () -> {
          confirming = true;
          try {
            boolean accepted = confirm.getAsBoolean();
            if (accepted) generation++;
            finish.accept(accepted);
          } finally {
            confirming = false;
            var work = new ArrayList<Runnable>(deferred);
            deferred.clear();
            work.forEach(later);
          }
        };
    if (!scheduled) later.accept(this::drain);
  }

  private void drain() {
    if (confirming || pending == null) return;
    var work = pending;
    pending = null;
    work.run();
    if (pending != null) later.accept(this::drain);
  }

  /**
   * Returns false when nothing is pending, leaving the caller to run the work itself.
   */
  boolean defer(Runnable work) {
    if (!isPending()) return false;
    long expected = generation;
    deferred.add(() -> {
      if (expected == generation) work.run();
    });
    return true;
  }

  void refreshLater(Runnable work) {
    long expected = generation;
    later.accept(() -> {
      if (expected == generation && !defer(work)) work.run();
    });
  }
}

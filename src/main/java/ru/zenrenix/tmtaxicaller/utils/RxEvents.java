/*
 * Turns a TextView's text into an RxJava Observable: each subscription adds its own watcher, sends
 * the current text at once, and removes the watcher when it unsubscribes.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Observables over view events.
 */
public class RxEvents {

    /**
     * Emits the view's current text on subscribe, then the text after each change.
     */
    public static Observable<String> text(final TextView view) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final TextWatcher watcher = new CustomTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Drops changes that arrive after unsubscribing but before the watcher has
                        // been removed.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(s.toString());
                        }
                    }
                };
                view.addTextChangedListener(watcher);
                // MainThreadSubscription runs onUnsubscribe on the main thread, where the view may
                // be touched, even when unsubscribing happens on another thread.
                subscriber.add(new MainThreadSubscription() {
                    @Override
                    protected void onUnsubscribe() {
                        view.removeTextChangedListener(watcher);
                    }
                });
                // Sent after the watcher is added, so no edit between the two steps is lost.
                subscriber.onNext(view.getText().toString());
            }
        });
    }
}

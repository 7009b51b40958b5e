/*
 * Keeps one shared, replayable copy of the card list request and saves the number of cards in
 * settings each time the request emits. cacheRequest subscribes to the given observable at once
 * and forwards its events into a ReplaySubject. Later subscribers to getCachedRequest therefore
 * receive every result already produced without starting a new request.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import java.util.List;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.ReplaySubject;

public class CardsRequestCache {

    private static Observable<ApiResult<List<Card>>> cachedCardsRequest;

    public static void cacheRequest(Observable<ApiResult<List<Card>>> observable) {
        synchronized (CardsRequestCache.class) {
            final ReplaySubject<ApiResult<List<Card>>> subject = ReplaySubject.create();

            // Subscribing here starts the request immediately, whether or not anyone reads the
            // cache.
            observable.subscribe(new Subscriber<ApiResult<List<Card>>>() {
                @Override
                public void onCompleted() {
                    subject.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    subject.onError(e);
                }

                @Override
                public void onNext(ApiResult<List<Card>> listApiResult) {
                    subject.onNext(listApiResult);
                    setNumberOfCards(listApiResult);
                }
            });

            cachedCardsRequest = subject;
        }
    }

    /**
     * An error result stores 0 cards. Any other result is cast to ApiResultSuccess and its list
     * size is stored, so a list of 3 cards stores 3.
     */
    private static void setNumberOfCards(ApiResult<List<Card>> listApiResult) {
        SettingsProvider settingsProvider = new SettingsProvider(TaxiCallerApplication.getContext());
        int numberOfCards;
        if (listApiResult instanceof ApiResultError) {
            numberOfCards = 0;
        } else {
            numberOfCards = ((ApiResultSuccess<List<Card>>) listApiResult).getResult().size();
        }
        settingsProvider.setCardsNumber(numberOfCards);
    }

    /**
     * Returns null until cacheRequest has run, and afterwards the most recently cached subject.
     */
    public static Observable<ApiResult<List<Card>>> getCachedRequest() {
        synchronized (CardsRequestCache.class) {
            return cachedCardsRequest;
        }
    }
}

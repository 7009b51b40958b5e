/*
 * Turns a stream of typed strings into a stream of sorted suggestion lists by running the
 * configured geocoders for each string. Subclasses fill mGeoCoderList in their constructors and
 * may clear mParallelGeocoding, and both are read for every input inside concatMap. In parallel
 * mode all geocoders are queried and their lists are concatenated in list order. In sequential
 * mode a later geocoder is queried only when the result so far is empty or null. Each final list
 * is copied and sorted by GeoUtils.
 */
package ru.zenrenix.tmtaxicaller.geocoding.transformers;

import android.content.Context;

import com.fernandocejas.frodo.annotation.RxLogObservable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.geocoding.geocoders.GeoCoder;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class GeoCodingTransformer implements Observable.Transformer<String, List<SuggestItem>> {

    /**
     * The first entry is always queried, and later entries are merged or tried as fallbacks in
     * list order.
     */
    protected List<GeoCoder> mGeoCoderList = new ArrayList<>();
    protected Context mContext;
    /**
     * True merges every geocoder's results, while false stops at the first geocoder that returns a
     * non-empty list.
     */
    protected boolean mParallelGeocoding = true;

    public GeoCodingTransformer(Context context) {
        this.mContext = context;
    }

    @Override
    @RxLogObservable
    public Observable<List<SuggestItem>> call(Observable<String> stringObservable) {

        // The geocoder calls are started off the caller's thread, one input at a time in typing
        // order, so the answer for older text never arrives after the one for the current text.
        return stringObservable
                .observeOn(Schedulers.io())
                .concatMap(new Func1<String, Observable<List<SuggestItem>>>() {
            @Override
            public Observable<List<SuggestItem>> call(final String inputString) {

                Observable<List<SuggestItem>> observable;

                if(mGeoCoderList.size() > 0) {

                    observable = mGeoCoderList.get(0).geoCode(inputString);

                    if(mGeoCoderList.size() > 1) {

                        List<GeoCoder> listAdditionalGeocoders = mGeoCoderList.subList(1, mGeoCoderList.size());

                        for(final GeoCoder geoCoder: listAdditionalGeocoders) {


                            if(mParallelGeocoding) {

                                // zipWith pairs one list from each side, and each geocoder here
                                // emits one list, so the result is their concatenation: 2 local
                                // items plus 3 Yandex items gives 5, with the local items first.
                                observable = observable
                                        .zipWith(geoCoder.geoCode(inputString), new Func2<List<SuggestItem>, List<SuggestItem>, List<SuggestItem>>() {
                                            @Override
                                            public List<SuggestItem> call(List<SuggestItem> suggestItems, List<SuggestItem> suggestItems2) {
                                                List<SuggestItem> tempList = new ArrayList<>(suggestItems);
                                                tempList.addAll(suggestItems2);
                                                return tempList;
                                            }
                                        });

                            } else {

                                observable = observable
                                        .flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
                                            @Override
                                            public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
                                                // An empty or null result hands over to the next
                                                // geocoder. Otherwise the found list is passed on,
                                                // and the remaining geocoders are never queried.
                                                if(suggestItems == null || suggestItems.size() == 0) {
                                                    return geoCoder.geoCode(inputString);
                                                } else {
                                                    return Observable.just(suggestItems);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                } else {
                    // With no geocoders, this input yields nothing and concatMap moves on to the
                    // next string.
                    observable = Observable.empty();
                }

                return observable;
            }
        }).map(new Func1<List<SuggestItem>, List<SuggestItem>>() {
            @Override
            public List<SuggestItem> call(List<SuggestItem> suggestItems) {
                // Sorting a copy leaves the geocoder's own list in its original order.
                List<SuggestItem> tempList = new ArrayList<>(suggestItems);
                GeoUtils.sortGeoInfoList(tempList);
                return tempList;
            }
        });

    }
}

/*
 * Inflates a list layout, gives its RecyclerView a vertical LinearLayoutManager and fills it with
 * albums. loadAlbums runs MediaLoader.getAlbums on the io scheduler and collects each emitted
 * Album on the main thread. It sets a new AlbumAdapter only in onComplete, so the list stays empty
 * until the whole stream has finished.
 */
package com.lorvetor.newgallery.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.activities.MainActivity;
import com.lorvetor.newgallery.adapters.AlbumAdapter;
import com.lorvetor.newgallery.media.MediaLoader;
import com.lorvetor.newgallery.model.Album;

import java.util.ArrayList;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Tab 0 of MainActivity: the albums as AlbumAdapter rows, loaded off the main thread.
 */
public class AlbumsFragment extends Fragment {

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_albums);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The activity is passed as the context, and onComplete casts it to MainActivity, so this
        // fragment must be hosted by MainActivity.
        loadAlbums(getActivity());
    }

    public void loadAlbums(Context context) {
        // Only touched on the main thread through observeOn, so a plain ArrayList needs no
        // locking.
        ArrayList<Album> albums = new ArrayList<>();
        MediaLoader.getAlbums(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Album>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Album album) {
                        albums.add(album);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        // Each call sets a fresh adapter, replacing any earlier one.
                        recyclerView.setAdapter(new AlbumAdapter((MainActivity) context, albums));
                    }
                });
    }
}

package com.lorranix.hlstv;

/**
 * Holds the attached view. getView is null once detached, and detaching ends the presenter.
 */
public abstract class BasePresenter<V> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        onDestroy();
    }

    public V getView() {
        return view;
    }

    public void onDestroy() {
    }
}

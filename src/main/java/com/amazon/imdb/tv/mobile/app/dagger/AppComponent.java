package com.amazon.imdb.tv.mobile.app.dagger;

/** IMDb Mobile App Dagger App Component */
public interface AppComponent {}

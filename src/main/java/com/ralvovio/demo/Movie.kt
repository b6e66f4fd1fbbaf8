/*
 * Holds serializable movie data and a repository that builds sample movies from parallel title and
 * studio lists. Each read of movies builds fresh objects, so callers get a new list every time.
 */
package com.ralvovio.demo

import java.io.Serializable

/**
 * Being Serializable lets a movie travel as an Intent or Bundle extra.
 */
class Movie(
    val title: String,
    val subtitle: String,
    val description: String,
    val videoUrl: String,
    private val posterUrl: String,
    private val backdropUrl: String,
) : Serializable {
    fun posterUrl(): String = posterUrl

    fun backdropUrl(): String = backdropUrl

    /**
     * Leaves out the description and both art URLs.
     */
    override fun toString(): String = "Movie{title=$title, videoUrl=$videoUrl}"
}

/** The browse screen's movies and genres; the videos point at no real host, the art is the app's. */
class MovieRepository private constructor() {
    /**
     * TITLES and STUDIOS are read by the same index, so they must keep the same length; index i
     * gives video number i + 1.
     */
    val movies: MutableList<Movie>
        get() = TITLES.mapIndexed { i, title ->
            val art = "android.resource://${AppContext.context.packageName}/${R.drawable.default_background}"
            Movie(title, STUDIOS[i], "$title, a short film by ${STUDIOS[i]}.", "https://media.example.invalid/${i + 1}.mp4", art, art)
        }.toMutableList()

    companion object {
        private val TITLES = listOf("Harbor Lights", "Night Train", "Mountain Echo", "Summer Tide", "City Rain")
        private val STUDIOS = listOf("North Studio", "Blue Films", "Open Field", "Red Door", "Lantern")

        val instance = MovieRepository()
        val genres = listOf("Drama", "Comedy", "Documentary", "Action", "Family", "Music")

        fun getMovies(): MutableList<Movie> = instance.movies
    }
}

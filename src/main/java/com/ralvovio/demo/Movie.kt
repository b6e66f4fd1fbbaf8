package com.ralvovio.demo

import java.io.Serializable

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

    override fun toString(): String = "Movie{title=$title, videoUrl=$videoUrl}"
}

/** The browse screen's movies and genres; the media addresses point at no real host. */
class MovieRepository private constructor() {
    val movies: MutableList<Movie>
        get() = TITLES.mapIndexed { i, title ->
            val base = "https://media.example.invalid/${i + 1}"
            Movie(title, STUDIOS[i], "$title, a short film by ${STUDIOS[i]}.", "$base/video.mp4", "$base/card.jpg", "$base/bg.jpg")
        }.toMutableList()

    companion object {
        private val TITLES = listOf("Harbor Lights", "Night Train", "Mountain Echo", "Summer Tide", "City Rain")
        private val STUDIOS = listOf("North Studio", "Blue Films", "Open Field", "Red Door", "Lantern")

        val instance = MovieRepository()
        val genres = listOf("Drama", "Comedy", "Documentary", "Action", "Family", "Music")

        fun getMovies(): MutableList<Movie> = instance.movies
    }
}

package de.tordelio.epb.leo.Exercises;

/**
 * The exercise types as named by "type" in the exam JSON.
 */
public enum ExerciseTypes {
	Gardener, Aphorism, ShortNews, VisualTest, Wanderlust
}

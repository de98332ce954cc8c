package com.sonyericsson.meta_data;

/**
 * UI strings. Every array is indexed by the position of the active locale in {@link #locales}.
 */
public final class LocaleStrings {
  /**
   * Supported locales. A full match or a match on the language part selects the index.
   */
  public static final String[] locales = {
    "en-UK", 
    "de-DE", 
    "fr-FR", 
    "it-IT", 
    "es-ES"};
  /**
   * Exit labels
   */
  public static final String[] exitLabels = {
    "Exit", 
    "Beenden", 
    "Quitter", 
    "Esci", 
    "Salir"};
  /**
   * Label for release date
   */
  public static final String[] releaseDateLabels = {
    "Song release date", 
    "Ver\u00f6ffentlichungsdatum des Songs", 
    "Date de sortie du morceau", 
    "Data di rilascio della canzone", 
    "Fecha de versi\u00f3n de la canci\u00f3n"};
  /**
   * Label for song length
   */
  public static final String[] lengthLabels = {
    "Length of song", 
    "L\u00e4nge des Songs", 
    "Dur\u00e9e du morceau", 
    "Durata della canzone", 
    "Duraci\u00f3n de la canci\u00f3n"};
  /**
   * Text shown while loading songs
   */
  public static final String[] loadingLabels = {
    "Loading songs...", 
    "Songs laden...", 
    "Chargement de morceaux en cours", 
    "Caricamento canzoni in corso", 
    "Cargando canciones"};
  /**
   * Text shown in case there are too few songs
   */
  public static final String[] tooFewSongsLabels = {
    "Sorry, too few songs.", 
    "Sorry, zu wenig Songs", 
    "D\u00e9sol\u00e9, pas assez de morceaux", 
    "Numero di canzoni insufficiente", 
    "Lo sentimos, hay muy pocas canciones"};
  /**
   * Text used to label statistical info
   */
  public static final String[] songsFromLabels = {
    "You have songs from ", 
    "Im Telefon befinden sich Songs von ", 
    "Votre t\u00e9l\u00e9phone compte des morceaux de ", 
    "Nel telefono ci sono canzoni di ", 
    "Tiene usted canciones de "};
  /**
   * Text used to label statistical info
   */
  public static final String[] artistsLabels = {
    " artists on your phone", 
    " Interpreten", 
    " artistes", 
    " artisti", 
    " artistas en el tel\u00e9fono"};
  /**
   * Text used to label statistical info
   */
  public static final String[] albumsLabels = {
    " albums on your phone", 
    " Alben", 
    " albums", 
    " album", 
    " \u00e1lbumes en el tel\u00e9fono"};
  /**
   * Text used to label statistical info
   */
  public static final String[] youHaveLabels = {
    "You have ", 
    "Im Telefon befinden sich ", 
    "Votre t\u00e9l\u00e9phone compte ", 
    "Nel telefono ci sono ", 
    "Tiene usted "};
  /**
   * Text used to label statistical info
   */
  public static final String[] songsLabels = {
    " songs on your phone", 
    " Songs", 
    " morceaux", 
    " canzoni", 
    " canciones en el tel\u00e9fono"};
  /**
   * Text used to label statistical info
   */
  public static final String[] youHaveLengthLabels = {
    "You have ", 
    "Im Telefon befinden sich Musikdateien mit einer L\u00e4nge von insgesamt ", 
    "Vous disposez de ", 
    "Nel telefono ci sono ", 
    "Tiene usted "};
  /**
   * Text used to label statistical info
   */
  public static final String[] musicLabels = {
    " of music on your phone", 
    "", 
    " de musique sur votre t\u00e9l\u00e9phone", 
    " di musica", 
    " de m\u00fasica en el tel\u00e9fono"};
  /**
   * Hour label
   */
  public static final String[] hourLabels = {
    "h ", 
    " h ", 
    "h ", 
    "h ", 
    " h "};
  /**
   * Minute label
   */
  public static final String[] minuteLabels = {
    "m ", 
    " m ", 
    "m ", 
    "m ", 
    " m "};
  /**
   * Second label
   */
  public static final String[] secondLabels = {
    "s", 
    " s", 
    "s", 
    "s", 
    " s"};
  /**
   * Minute label. It is the longer abbreviation
   */
  public static final String[] minLabels = {
    " min", 
    " Min.", 
    " min", 
    " min", 
    " min."};
  /**
   * Plural suffix. Usually a character or small group. Can be empty
   */
  public static final String[] pluralSuffixes = {
    "s", 
    "er", 
    "", 
    "s", 
    ""};
  /**
   * Prefix for decade labels; only the Spanish entry has one
   */
  public static final String[] decadeLabels = {
    "", 
    "", 
    "", 
    "", 
    "D\u00e9cada de "};
}

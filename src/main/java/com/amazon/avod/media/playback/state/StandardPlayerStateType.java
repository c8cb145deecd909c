package com.amazon.avod.media.playback.state;

/**
 * Standard {@link PlayerStateType} enumeration for user's convenience.
 */
public enum StandardPlayerStateType implements PlayerStateType {
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} hasn't been initialized.
     */
    UNINITIALIZED,
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is doing some initialization works.
     */
    INITIALIZING,
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is currently buffering contents.
     */
    BUFFERING,
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} encountered an error.
     */
    ERROR, 
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is paused.
     */
    PAUSED,
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is currently playing contents.
     */
    PLAYING,        
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is currently getting prepared.
     */
    PREPARING,
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is prepared with contents
     * but hasn't started playing.
     */
    PREPARED,  
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} is currently seeking.
     */
    SEEKING, 
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} has played to the end
     * of the contents.
     */
    COMPLETED,  
    /** When this type of {@link PlayerState} is occupied,
     * means that the {@link Player} has shutdown,
     * and cannot take any action.
     */
    SHUTDOWN,   
}

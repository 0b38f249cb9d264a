/*
 * Plays rock-paper-scissors games with random moves and prints how many games each player won and
 * how many were ties. Moves are the integers 0 to 2, and simulate returns 0 for a tie, 1 when
 * player 1 wins and 2 when player 2 wins. playXGames draws two moves per game, scores them with
 * simulate and tallies the three outcomes.
 */
package com.quanetix.android.utility;

public class RockPaperScissorsSimulator
{
    private static final int ROCK = 0;
    private static final int PAPER = 1;
    private static final int SCISSORS = 2;

    public static String getMoveName(int move)
    {
        String toReturn = "Unknown";
        switch (move)
        {
            case ROCK:
                toReturn = "Rock";
                break;
            case PAPER:
                toReturn = "Paper";
                break;
            case SCISSORS:
                toReturn = "Scissors";
                break;
        }
        return toReturn;
    }
    public static String getResultName(int result)
    {
        String toReturn = "Unknown";
        switch (result)
        {
            case 0:
                toReturn = "Tie";
                break;
            case 1:
                toReturn = "Player 1 wins";
                break;
            case 2:
                toReturn = "Player 2 wins";
                break;
        }
        return toReturn;
    }

    /**
     * Math.random() is in [0, 1), so multiplying by 3 and truncating yields 0, 1 or 2 with equal
     * chance. A zero or negative numGames prints three zero counts.
     */
    public static void playXGames(int numGames)
    {
        int numPlayer1Wins = 0;
        int numPlayer2Wins = 0;
        int numTies = 0;

        for (int i = 0; i < numGames; i++)
        {
            int p1move = (int)(Math.random() * 3);
            int p2move = (int)(Math.random() * 3);
            int result = simulate(p1move, p2move);
            if (result == 0)
            {
                numTies++;
            }
            else if (result == 1)
            {
                numPlayer1Wins++;
            }
            else if (result == 2)
            {
                numPlayer2Wins++;
            }
        }

        System.out.println("Player 1 wins: " + numPlayer1Wins);
        System.out.println("Player 2 wins: " + numPlayer2Wins);
        System.out.println("Ties: " + numTies);
    }

    /**
     * For a known player 1 move, player 1 wins against any different move except the one that
     * beats it. For example, SCISSORS against PAPER returns 1. This includes player 2 values
     * outside 0 to 2: ROCK against 7 returns 1.
     */
    public static int simulate(int player1Move, int player2Move) {
        // Ties
        if (player1Move == player2Move) {
            return 0;
        }

        // Player 2 wins only with the move that beats player 1's move
        if (player1Move == ROCK) {
            if (player2Move == PAPER) {
                return 2;
            } else {
                return 1;
            }
        } else if (player1Move == PAPER) {
            if (player2Move == SCISSORS) {
                return 2;
            } else {
                return 1;
            }
        } else if (player1Move == SCISSORS) {
            if (player2Move == ROCK) {
                return 2;
            } else {
                return 1;
            }
        }

        // Reached only when player 1's move is outside 0 to 2 and differs from player 2's, and
        // such a game is counted as a tie.
        return 0;
    }
}

Chapter 2: The River Ford.
The enemy crosses the river in greater numbers.

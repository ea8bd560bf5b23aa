Enemies walk a path across the map in waves. Stop them before they leave it: each one that gets through costs health, and the game is lost when health reaches 0.

Keys
2 4 6 8 and 1 3 7 9 move the cursor.
5 on free ground opens the build panel; 5 on a tower opens its panel.
In a panel 4 and 6 choose, 5 confirms and the left soft key closes it.
0 shows your power and ammo.
The right soft key pauses the game.

Towers
Generator: makes the power that the other towers use.
Gun: cheap, hits ground and air.
Cannon: strong, ground only.
Flak: air only.
Tesla: a lightning bolt for ground and air.
Mortar: its shells hurt everything where they land.
Every tower has three levels. Building and upgrading cost gold and power; selling gives back three quarters of the price.

Waves
Killed enemies pay gold and score. When a wave is cleared the next one comes, and the game is saved.

Bonus shop
Each wave earns bonus points. While health is below 100 or ammo below 75, the shop opens between waves: spend the points on health or ammo. More ammo opens new tower types.

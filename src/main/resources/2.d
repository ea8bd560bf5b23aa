Well done. Between waves the bonus shop opens while health or ammo is low. More ammo opens new tower types.

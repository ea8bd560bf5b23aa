Press 5 on a tower to see it. 6 opens its upgrade and 5 buys it; 4 then 5 sells it. Upgrades cost power as well as gold.
